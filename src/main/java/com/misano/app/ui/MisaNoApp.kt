/*
 * Builds the app's root Compose UI. It turns each view model flow into lifecycle-aware State,
 * applies the theme from the settings, holds a blank splash until the startup session is Ready and
 * then hosts a navigation graph whose routes are plain strings, each wrapping one screen. The
 * State holders are created once at the root and handed down unread, so each destination function
 * reads .value itself and recomposes when its own data changes. Screens report user actions
 * through callbacks that call view model methods and then navigate: login and logout replace the
 * back stack, and other moves push onto it. Picture-in-picture changes reach the view model both
 * through a lifecycle observer and through an effect on the mode flag, and an update dialog is
 * drawn over the graph when the remote config asks for one.
 */
package com.misano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.AppUpdateUiState
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.RemoteAppConfig
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.SpeedTestUiState
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.player.PlayerUiState
import com.misano.app.ui.components.AppUpdateDialog
import com.misano.app.ui.screens.DownloadsScreen
import com.misano.app.ui.screens.FavoritesScreen
import com.misano.app.ui.screens.FavoritesTab
import com.misano.app.ui.screens.HomeScreen
import com.misano.app.ui.screens.LiveTvScreen
import com.misano.app.ui.screens.LoginScreen
import com.misano.app.ui.screens.MatchScheduleScreen
import com.misano.app.ui.screens.MovieDetailScreen
import com.misano.app.ui.screens.MoviesScreen
import com.misano.app.ui.screens.SeriesDetailScreen
import com.misano.app.ui.screens.SeriesScreen
import com.misano.app.ui.screens.SettingsScreen
import com.misano.app.ui.screens.VideoPlayerScreen
import com.misano.app.ui.theme.MisaNoTheme
import com.misano.app.viewmodel.DetailUiState
import com.misano.app.viewmodel.LoginUiState
import com.misano.app.viewmodel.MatchScheduleUiState
import com.misano.app.viewmodel.MisaNoViewModel
import com.misano.app.viewmodel.StartupSessionState
import com.misano.app.viewmodel.SyncUiState

/**
 * Root composable. It collects the view model's flows, applies the theme from the settings, shows
 * a blank splash until the startup session is Ready, then builds the navigation graph and shows
 * the update dialog over it when the remote config calls for one. The activity supplies the TV
 * flag, the picture-in-picture state and callbacks and the pending match-schedule open.
 */
@Composable
fun MisaNoApp(
    viewModel: MisaNoViewModel,
    isTvDevice: Boolean = false,
    isInPictureInPictureMode: Boolean = false,
    onPipEligibilityChanged: (Boolean) -> Unit = {},
    onEnterPip: () -> Unit = {},
    pendingMatchScheduleOpen: Boolean = false,
    onConsumedMatchScheduleOpen: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // values below stop updating in the background. A paused activity in picture-in-picture is
    // still started, so collection continues there. The State holders themselves are kept, because
    // the route contents below read them.
    val settings = viewModel.settings.collectAsStateWithLifecycle()
    val startupSessionState = viewModel.startupSessionState.collectAsStateWithLifecycle()
    val session = viewModel.session.collectAsStateWithLifecycle()
    val isTowerSdMode = viewModel.isTowerSdMode.collectAsStateWithLifecycle()
    val loginState = viewModel.loginState.collectAsStateWithLifecycle()
    val syncState = viewModel.syncState.collectAsStateWithLifecycle()
    val playerState = viewModel.playerState.collectAsStateWithLifecycle()
    val liveCategories = viewModel.liveCategories.collectAsStateWithLifecycle()
    val liveChannels = viewModel.liveChannels.collectAsStateWithLifecycle()
    val remindedMatchIds = viewModel.remindedMatchIds.collectAsStateWithLifecycle()
    val vodCategories = viewModel.vodCategories.collectAsStateWithLifecycle()
    val movies = viewModel.movies.collectAsStateWithLifecycle()
    val seriesCategories = viewModel.seriesCategories.collectAsStateWithLifecycle()
    val seriesList = viewModel.seriesList.collectAsStateWithLifecycle()
    val favorites = viewModel.favorites.collectAsStateWithLifecycle()
    val favoriteKeys = viewModel.favoriteKeys.collectAsStateWithLifecycle()
    val watchProgressList = viewModel.watchProgressList.collectAsStateWithLifecycle()
    val downloadsList = viewModel.downloadsList.collectAsStateWithLifecycle()
    val catalogCounts = viewModel.catalogCounts.collectAsStateWithLifecycle()
    val userCounts = viewModel.userCounts.collectAsStateWithLifecycle()
    val matchState = viewModel.matchState.collectAsStateWithLifecycle()
    val movieDetailState = viewModel.movieDetailState.collectAsStateWithLifecycle()
    val seriesDetailState = viewModel.seriesDetailState.collectAsStateWithLifecycle()
    val activeLiveChannel = viewModel.activeLiveChannel.collectAsStateWithLifecycle()
    val epgByStreamId = viewModel.epgByStreamId.collectAsStateWithLifecycle()
    // remoteConfig is nullable, and both the link fallbacks and the update condition below handle
    // a null config.
    val remoteConfig = viewModel.remoteConfig.collectAsStateWithLifecycle()
    val updateState = viewModel.updateState.collectAsStateWithLifecycle()
    val announcementDismissed = viewModel.announcementDismissed.collectAsStateWithLifecycle()
    val speedTestState = viewModel.speedTestState.collectAsStateWithLifecycle()
    val downloadPlaybackError = viewModel.downloadPlaybackError.collectAsStateWithLifecycle()
    // rememberUpdatedState keeps this value current across recompositions. The observer below is
    // registered once per lifecycle owner, so it reads the latest picture-in-picture flag whenever
    // an event arrives, not the flag captured when the observer was created.
    val currentInPip by rememberUpdatedState(isInPictureInPictureMode)
    // Remote links fall back to the built-in defaults when missing or blank.
    val whatsappUrl = remoteConfig.value?.whatsappUrl?.takeIf { it.isNotBlank() } ?: RemoteAppConfig.DEFAULT_WHATSAPP_URL
    val telegramUrl = remoteConfig.value?.telegramUrl?.takeIf { it.isNotBlank() } ?: RemoteAppConfig.DEFAULT_TELEGRAM_URL
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner only, so the observer is added once and removed in onDispose. It is not
    // duplicated when this composable recomposes, and a new owner replaces it.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when {
                // Outside picture-in-picture, a resume brings the player to the foreground and a
                // pause sends it to the background. Any other event, ON_STOP included, matches no
                // branch here.
                !currentInPip && event == Lifecycle.Event.ON_RESUME -> {
                    viewModel.onPlayerForeground()
                }
                !currentInPip && event == Lifecycle.Event.ON_PAUSE -> {
                    viewModel.onPlayerBackground()
                }
                // In picture-in-picture the pause is the move into the small window, so it is
                // reported as entering PiP instead of sending the player to the background. A
                // resume while in PiP matches no branch.
                currentInPip && event == Lifecycle.Event.ON_PAUSE -> {
                    viewModel.onPipEntered()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The pause that comes with entering picture-in-picture may arrive before the activity reports
    // the mode, so the mode change itself also tells the view model. Leaving it (the small window
    // closed, or expanded while the activity is not yet resumed) goes to onPipExited; an expanded
    // window then resumes through ON_RESUME above.
    var wasInPip by remember { mutableStateOf(false) }
    LaunchedEffect(isInPictureInPictureMode) {
        // onPipEntered can therefore be called both here and from the ON_PAUSE branch above for
        // the same entry into the mode.
        if (isInPictureInPictureMode) {
            viewModel.onPipEntered()
        } else if (wasInPip && !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.onPipExited()
        }
        // This is stored after the checks, so the next run compares against the previous mode.
        // Trace: on the first run the mode is false and wasInPip is false, so nothing is called.
        // When the mode turns true, onPipEntered runs. When it goes back to false while the
        // lifecycle is only STARTED, onPipExited runs because wasInPip is still true.
        wasInPip = isInPictureInPictureMode
    }

    // The theme reads four settings fields, so changing any of them recomposes the whole tree with
    // the new values.
    MisaNoTheme(
        isDarkMode = settings.value.isDarkMode,
        accentColor = settings.value.accentColor,
        themeStyle = settings.value.themeStyle,
        language = settings.value.language,
    ) {
        // The as? cast yields null for every StartupSessionState other than Ready.
        val readyStartupSession = startupSessionState.value as? StartupSessionState.Ready
        if (readyStartupSession == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .testTag("startup_splash_screen")
            )
            // Returns from the theme content lambda, so the navigation controller, graph, effects
            // and update dialog do not exist until the session is Ready.
            return@MisaNoTheme
        }
        // The controller is created only inside the Ready branch. Because remember is tied to this
        // position, if the state stops being Ready the controller and its back stack are dropped.
        // A new controller then starts again at the start destination.
        val navController = rememberNavController()
        val backStackEntry by navController.currentBackStackEntryAsState()
        // Null until the graph has set its first destination. Otherwise it is the route string,
        // such as "player", and the effects below receive it.
        val currentRoute = backStackEntry?.destination?.route
        // Remembered without keys, so the start destination is fixed on the first Ready
        // composition. After that, the app moves between login and home only through navigate
        // calls. An authenticated but expired session starts at "login".
        val startDestination = remember {
            if (readyStartupSession.session.isAuthenticated && !readyStartupSession.session.isExpired) "home" else "login"
        }

        // Reruns whenever the route, the active request, or the playing or buffering flags change,
        // and each rerun cancels the previous run. playerState is passed as State, so
        // updatePipEligibility can read its current value.
        LaunchedEffect(
            currentRoute,
            playerState.value.activeRequest,
            playerState.value.isPlaying,
            playerState.value.isBuffering
        ) {
            updatePipEligibility(currentRoute, onPipEligibilityChanged, playerState)
        }

        // Keyed on the pending flag and the two session flags but not on the route. currentRoute
        // is therefore the value from the composition that launched this run. The consume callback
        // is passed along with it.
        LaunchedEffect(
            pendingMatchScheduleOpen,
            session.value.isAuthenticated,
            session.value.isExpired
        ) {
            updateMatchScheduleOpen(pendingMatchScheduleOpen, currentRoute, navController, onConsumedMatchScheduleOpen, session)
        }

        // This runs on the first composition and whenever authentication or expiry flips: opening
        // the app with a stored session (or logging in) starts the silent background sync.
        LaunchedEffect(session.value.isAuthenticated, session.value.isExpired) {
            // session is passed as State, so triggerSyncWhenAuthenticated reads the value that is
            // current when it runs.
            triggerSyncWhenAuthenticated(viewModel, session)
        }

        // The navigate calls throughout this file repeat each route string. Renaming a route means
        // changing every matching literal.
        NavHost(
            navController = navController,
            startDestination = startDestination
        ) {
            composable("login") {
                loginDestination(navController, viewModel, whatsappUrl, telegramUrl, loginState, settings, session)
            }
            composable("home") {
                homeDestination(
                    navController, viewModel, whatsappUrl, telegramUrl, remoteConfig, announcementDismissed,
                    session, settings, syncState, catalogCounts, userCounts
                )
            }
            composable("live_tv") {
                liveTvDestination(
                    viewModel, navController, liveCategories, liveChannels, favoriteKeys, activeLiveChannel,
                    playerState, settings, isTowerSdMode, epgByStreamId
                )
            }
            composable("movies") {
                moviesDestination(navController, viewModel, vodCategories, movies, favoriteKeys, watchProgressList)
            }
            composable("movie_detail") {
                movieDetailDestination(navController, viewModel, movieDetailState, favoriteKeys, watchProgressList, downloadsList)
            }
            composable("series") {
                // The series, series detail and match schedule routes remember their callbacks,
                // keyed on the view model and controller. Their screens therefore receive the same
                // lambda instances across recompositions.
                MisaNoAppSeriesRoute(navController, viewModel, seriesCategories, seriesList, favoriteKeys, watchProgressList)
            }
            composable("series_detail") {
                MisaNoAppSeriesDetailRoute(navController, viewModel, seriesDetailState, favoriteKeys, watchProgressList)
            }
            composable("match_schedule") {
                MisaNoAppMatchRoute(navController, viewModel, matchState, liveCategories, liveChannels, remindedMatchIds)
            }
            // Both favourites routes render the same screen with the same data. They differ only
            // in the tab the screen opens on.
            composable("favorites") {
                misaNoAppFavoritesAllDestination(
                    it, liveChannels, movies, seriesList, favorites, watchProgressList, viewModel, navController
                )
            }
            composable("continue_watching") {
                misaNoAppFavoritesContinueDestination(
                    it, liveChannels, movies, seriesList, favorites, watchProgressList, viewModel, navController
                )
            }
            composable("downloads") {
                downloadsRouteContent(viewModel, navController, downloadsList, downloadPlaybackError, this, it)
            }
            composable("settings") {
                settingsRouteContent(
                    viewModel, navController, whatsappUrl, telegramUrl, settings, session, syncState, speedTestState, this, it
                )
            }
            // With no exit transitions, the player leaves the screen at once when another
            // destination is pushed over it or when it is popped, instead of animating out.
            composable(
                "player",
                exitTransition = { ExitTransition.None },
                popExitTransition = { ExitTransition.None }
            ) {
                // isInPictureInPictureMode is passed as the raw parameter, so the player route
                // recomposes with every mode change.
                playerRoute(
                    viewModel, navController, isTvDevice, isInPictureInPictureMode, onEnterPip, playerState, settings,
                    epgByStreamId, it
                )
            }
        }

        // The value is copied to a local so the null check smart-casts for the checks
        // below and for AppUpdateDialog.
        val updateConfig = remoteConfig.value
        val context = LocalContext.current
        // Keyed on the context, so the package lookup runs once rather than on every
        // recomposition. PackageInfoCompat returns the long version code, which is the value the
        // remote versionCode is compared against below.
        val installedVersionCode = remember(context) {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        }
        // Any config with a versionCode no higher than the installed app's, or with a blank apkUrl,
        // never shows the dialog. A forced update ignores a previous dismissal. For example,
        // versionCode 5 with forceUpdate true still shows after dismissUpdateDialog on version 4.
        val shouldShowUpdate = updateConfig != null &&
            updateConfig.versionCode > installedVersionCode &&
            updateConfig.apkUrl.isNotBlank() &&
            (!updateState.value.isDismissed || updateConfig.forceUpdate)

        if (shouldShowUpdate) {
            // The dialog receives updateState.value, so it redraws as the update progresses. Both
            // actions go straight to view model method references.
            AppUpdateDialog(
                config = updateConfig,
                updateState = updateState.value,
                onUpdateNow = viewModel::downloadAndInstallUpdate,
                onDismiss = viewModel::dismissUpdateDialog
            )
        }
    }
}

private fun backStackEntryOf(backStackEntryState: State<NavBackStackEntry?>): NavBackStackEntry? =
    backStackEntryState.value

/**
 * Composable content for the `login` destination. The login, settings and session state are
 * supplied by [MisaNoApp].
 */
@Composable
private fun loginDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    whatsappUrl: String,
    telegramUrl: String,
    loginState: State<LoginUiState>,
    settingsState: State<AppSettings>,
    sessionState: State<AccountSession>,
) {
    // All four values are read during composition. The login screen therefore recomposes whenever
    // the login state, the language, the remembered-credentials setting or the stored server URL
    // changes.
    val uiState = loginState.value
    val language = settingsState.value.language
    // The stored session's server URL is offered as the form's starting value.
    val lastServer = sessionState.value.serverUrl
    val savedRememberCredentials = settingsState.value.rememberCredentials
    LoginScreen(
    uiState = uiState,
    language = language,
    initialServerUrl = lastServer,
    savedRememberCredentials = savedRememberCredentials,
    onProbeServer = viewModel::probeServer,
    onClearError = viewModel::clearLoginError,
    onXtreamSubmit = { server, user, pass, remember ->
    viewModel.setRememberCredentials(remember)
    viewModel.loginXtream(server, user, pass, remember) {
    // The remember choice is saved to the settings before the login call. The lambda passed to
    // loginXtream then navigates to home and pops login inclusively, so Back from home does not
    // return to the form.
    navController.navigate("home") { popUpTo("login") { inclusive = true } }
    }
    },
    onM3uSubmit = { m3uUrl, remember ->
    viewModel.setRememberCredentials(remember)
    viewModel.loginM3u(m3uUrl, remember) {
    // Playlist-URL login replaces login with home in the same way as the Xtream path.
    navController.navigate("home") { popUpTo("login") { inclusive = true } }
    }
    },
    whatsappUrl = whatsappUrl,
    telegramUrl = telegramUrl,
    )
}

/** Composable content for the `home` destination. */
@Composable
private fun homeDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    whatsappUrl: String,
    telegramUrl: String,
    remoteConfigState: State<RemoteAppConfig?>,
    announcementDismissedState: State<Boolean>,
    sessionState: State<AccountSession>,
    settingsState: State<AppSettings>,
    syncState: State<SyncUiState>,
    catalogCountsState: State<Triple<Int, Int, Int>>,
    userCountsState: State<Triple<Int, Int, Int>>,
) {
    // Show the remote-config announcement only when it is enabled, not blank
    // and not dismissed by the user.
    val rc = remoteConfigState.value
    // rc?.announcementEnabled == true is false for a null config, and it smart-casts rc to
    // non-null for the checks that follow. Example: enabled with the message "  " yields null, so
    // HomeScreen gets no announcement.
    val announcement = if (rc?.announcementEnabled == true &&
           rc.announcementMessage.isNotBlank() &&
           !announcementDismissedState.value) rc.announcementMessage else null
    // Each section callback pushes its route on top of home, so Back from a section returns here.
    // The refresh action passes forceRefresh true and silent false, the same pair the series route
    // names.
    HomeScreen(
    session = sessionState.value,
    language = settingsState.value.language,
    syncState = syncState.value,
    catalogCounts = catalogCountsState.value,
    userCounts = userCountsState.value,
    onLive = { navController.navigate("live_tv") },
    onMovies = { navController.navigate("movies") },
    onSeries = { navController.navigate("series") },
    onMatchSchedule = { navController.navigate("match_schedule") },
    onFavorites = { navController.navigate("favorites") },
    onContinue = { navController.navigate("continue_watching") },
    onDownloads = { navController.navigate("downloads") },
    onSettings = { navController.navigate("settings") },
    onRefreshCatalog = { viewModel.syncCatalog(true, false) },
    announcement = announcement,
    onDismissAnnouncement = viewModel::dismissAnnouncement,
    whatsappUrl = whatsappUrl,
    telegramUrl = telegramUrl,
    )
}

@Composable
private fun AnimatedContentScope.liveTvDestination(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    liveCategories: State<List<CategoryItem>>,
    liveChannels: State<List<LiveChannel>>,
    favoriteKeys: State<Set<String>>,
    activeLiveChannel: State<LiveChannel?>,
    playerState: State<PlayerUiState>,
    settings: State<AppSettings>,
    isTowerSdMode: State<Boolean>,
    epgByStreamId: State<Map<String, ChannelEpgInfo>>,
) {
    // The by delegates read each State during composition. The live screen therefore recomposes
    // when the categories, channels, favourites, active channel, player state or EPG map change.
    val cats by liveCategories
    val channels by liveChannels
    val favs by favoriteKeys
    val active by activeLiveChannel
    val pState by playerState
    val engine = viewModel.playerEngine
    val defaultFs = settings.value.defaultFullscreenPlayer
    val aspectMode = settings.value.aspectMode
    val isSdTower = isTowerSdMode.value
    val epgMap by epgByStreamId
    // Back clears the active channel before popping. onStopPlayback only prepares the player exit
    // and stays on this screen. Opening the player pushes it over the live list.
    LiveTvScreen(
        categories = cats,
        channels = channels,
        favoriteKeys = favs,
        activeChannel = active,
        playerState = pState,
        playerEngine = engine,
        defaultFullscreenPlayer = defaultFs,
        aspectMode = aspectMode,
        isSdTower = isSdTower,
        onStopPlayback = { viewModel.prepareExitPlayer() },
        onBack = {
            viewModel.clearActiveLiveChannel()
            navController.popBackStack()
        },
        onPlayChannel = { channel, packageChannels -> viewModel.playLiveChannel(channel, packageChannels) },
        onClearError = { viewModel.clearActiveLiveChannel() },
        onOpenPlayer = { navController.navigate("player") },
        onToggleFav = viewModel::toggleLiveFavorite,
        onSyncCatalog = { viewModel.syncCatalog(true, false) },
        epgByStreamId = epgMap,
        fetchSingleEpg = { streamId -> viewModel.loadChannelEpg(streamId) },
        onToggleTowerSd = viewModel::toggleTowerSdMode,
    )
}

@Composable
private fun AnimatedContentScope.moviesDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    vodCategories: State<List<CategoryItem>>,
    movies: State<List<VodMovie>>,
    favoriteKeys: State<Set<String>>,
    watchProgressList: State<List<WatchProgress>>,
) {
    // A click first asks the view model to load the movie's details and then navigates.
    // movie_detail takes no argument and shows whatever movieDetailState holds.
    val cats by vodCategories
    val movieList by movies
    val favs by favoriteKeys
    val progress by watchProgressList
    MoviesScreen(
        categories = cats,
        movies = movieList,
        favoriteKeys = favs,
        watchProgress = progress,
        onBack = { navController.popBackStack() },
        onMovieClick = { movie -> viewModel.loadMovieDetails(movie); navController.navigate("movie_detail") },
        onSyncCatalog = { viewModel.syncCatalog(true, false) }
    )
}

@Composable
private fun AnimatedContentScope.movieDetailDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    movieDetailState: State<DetailUiState<MovieDetails>>,
    favoriteKeys: State<Set<String>>,
    watchProgressList: State<List<WatchProgress>>,
    downloadsList: State<List<DownloadItem>>,
) {
    val movieDetail by movieDetailState
    val favs by favoriteKeys
    val progress by watchProgressList
    val downloads by downloadsList
    // Null until the detail state carries data. Until then, isFav is false and progressItem and
    // downloadItem are null.
    val selectedMovie = movieDetail.data?.movie
    // Favorite keys have the form "<mediaTypeId>:<streamId>"
    val favKey = selectedMovie?.let { "${MediaType.MOVIE.id}:${it.streamId}" }
    // Example: a movie with streamId 42 gives the MOVIE id, a colon and 42. isFav is true only
    // when that exact string is in the set.
    val isFav = favKey?.let { favs.contains(it) } ?: false
    // Progress is matched on both media type and content id, so a series entry with the same id is
    // never picked for a movie.
    val progressItem = selectedMovie?.let { movie ->
        progress.firstOrNull { it.mediaType == MediaType.MOVIE && it.contentId == movie.streamId }
    }
    // Download ids are built as "movie_" followed by the stream id, for example "movie_42" for
    // stream 42. Only the first match is used.
    val downloadItem = selectedMovie?.let { movie ->
        downloads.firstOrNull { it.downloadId == "movie_${movie.streamId}" }
    }
    // onPlay starts playback with the resume flag and then pushes the player over the detail
    // screen, so Back from the player returns here.
    MovieDetailScreen(
        state = movieDetail,
        isFavorite = isFav,
        watchProgress = progressItem,
        downloadItem = downloadItem,
        onBack = { navController.popBackStack() },
        onPlay = { movie, resume -> viewModel.playMovie(movie, resume); navController.navigate("player") },
        onToggleFav = viewModel::toggleMovieFavorite,
        onDownload = viewModel::downloadMovie,
    )
}

// Content of the series list destination.
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
private fun MisaNoAppSeriesRoute(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    seriesCategories: State<List<CategoryItem>>,
    seriesList: State<List<SeriesItem>>,
    favoriteKeys: State<Set<String>>,
    watchProgressList: State<List<WatchProgress>>
) {
    // The values are read once per composition and passed down as plain lists. The remembered
    // callbacks keep their identity while the view model and controller stay the same.
    val categories = seriesCategories.value
    val allSeries = seriesList.value
    val favKeys = favoriteKeys.value
    val progress = watchProgressList.value
    val onBack = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    // Loads the series details before navigating. series_detail takes no argument and shows
    // whatever seriesDetailState holds.
    val onSeriesClick = remember(viewModel, navController) {
        ({ series: SeriesItem ->
            viewModel.loadSeriesDetails(series)
            navController.navigate("series_detail")
        })
    }
    val onRefreshCatalog = remember(viewModel) {
        ({
            viewModel.syncCatalog(forceRefresh = true, silent = false)
        })
    }
    SeriesScreen(
        categories = categories,
        seriesList = allSeries,
        favoriteKeys = favKeys,
        watchProgressList = progress,
        onBack = onBack,
        onSeriesClick = onSeriesClick,
        onRefreshCatalog = onRefreshCatalog,
    )
}

// Content of the series detail destination; resolves favourite state and saved progress for the loaded series.
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
private fun MisaNoAppSeriesDetailRoute(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    seriesDetailState: State<DetailUiState<SeriesDetails>>,
    favoriteKeys: State<Set<String>>,
    watchProgressList: State<List<WatchProgress>>
) {
    // data is null until details are available. Until then, isFavorite is false and seriesProgress
    // is null.
    val details = seriesDetailState.value.data
    val loadedSeries = details?.series
    // The key is the SERIES media type id, a colon and the seriesId. This is the same form the
    // movie detail route builds for movies.
    val isFavorite = loadedSeries != null && favoriteKeys.value.contains("${MediaType.SERIES.id}:${loadedSeries.seriesId}")
    // Only the first progress entry with the SERIES type and this seriesId is used.
    val seriesProgress = if (loadedSeries != null) watchProgressList.value.firstOrNull { progress: WatchProgress ->
        progress.mediaType == MediaType.SERIES && progress.contentId == loadedSeries.seriesId
    } else {
        null
    }
    val detailState = seriesDetailState.value
    val onBack = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    // Passes the whole episode list together with the chosen episode and the resume flag, then
    // pushes the player over the detail screen.
    val onPlayEpisode = remember(viewModel, navController) {
        ({ series: SeriesItem, episode: EpisodeItem, episodes: List<EpisodeItem>, resume: Boolean ->
            viewModel.playEpisode(series, episode, episodes, resume)
            navController.navigate("player")
        })
    }
    val onToggleFavorite = remember(viewModel) {
        ({ series: SeriesItem ->
            viewModel.toggleSeriesFavorite(series)
        })
    }
    val onDownloadEpisode = remember(viewModel) {
        ({ series: SeriesItem, episode: EpisodeItem ->
            viewModel.downloadEpisode(series, episode)
        })
    }
    // detailState is named and the remaining arguments are positional. Those arguments must
    // therefore stay in SeriesDetailScreen's parameter order.
    SeriesDetailScreen(detailState = detailState, isFavorite, seriesProgress, onBack, onPlayEpisode, onToggleFavorite, onDownloadEpisode)
}

// Content of the match schedule destination.
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
private fun MisaNoAppMatchRoute(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    matchState: State<MatchScheduleUiState>,
    liveCategories: State<List<CategoryItem>>,
    liveChannels: State<List<LiveChannel>>,
    remindedMatchIds: State<Set<String>>
) {
    // Reading the schedule state and the live lists here recomposes the screen when the matches or
    // the channel catalog change.
    val state = matchState.value
    val categories = liveCategories.value
    val channels = liveChannels.value
    val onBack = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    // onSelectDay and onLoadTabDay have the same body. Each calls loadMatches with the given
    // offset and true as the second argument.
    val onSelectDay = remember(viewModel) {
        ({ day: Int ->
            viewModel.loadMatches(day, true)
        })
    }
    val onLoadTabDay = remember(viewModel) {
        ({ offset: Int ->
            viewModel.loadMatches(offset, true)
        })
    }
    // Reads the selected day when invoked, not when remembered.
    val onReloadDay = remember(viewModel, matchState) {
        {
            // Example: after the user switches to day offset 2, a reload loads day 2, even though
            // the lambda was created earlier. The key changes only if the State holder itself is
            // replaced.
            viewModel.loadMatches(matchState.value.selectedDayOffset, true)
        }
    }
    val fetchBroadcasters = remember(viewModel) {
        // A bound method reference, remembered so the screen keeps receiving the same function
        // instance.
        viewModel::fetchMatchBroadcasters
    }
    // The tower SD mode is set before playLiveChannel runs, and the player is pushed last. The
    // mode chosen on the schedule is therefore in place when playback is requested.
    val onPlayLiveChannel = remember(viewModel, navController) {
        ({ channel: LiveChannel, playlist: List<LiveChannel>, isTowerSd: Boolean ->
            viewModel.setTowerSdMode(isTowerSd)
            viewModel.playLiveChannel(channel, playlist)
            navController.navigate("player")
        })
    }
    val remindedIds = remindedMatchIds.value
    val toggleReminder = remember(viewModel) {
        viewModel::toggleMatchReminder
    }
    MatchScheduleScreen(
        state = state,
        categories = categories,
        liveChannels = channels,
        onBack = onBack,
        onSelectDay = onSelectDay,
        onLoadTabDay = onLoadTabDay,
        onReloadDay = onReloadDay,
        fetchMatchBroadcasters = fetchBroadcasters,
        onPlayLiveChannel = onPlayLiveChannel,
        remindedMatchIds = remindedIds,
        onToggleMatchReminder = toggleReminder,
        onSelectLeague = remember(viewModel) { viewModel::selectMatchLeague },
    )
}

// Logs out and returns to the login screen, clearing the whole back stack.
private fun logoutToLogin(viewModel: MisaNoViewModel, navController: NavHostController) {
    // Navigation waits for the callback handed to logout. popUpTo(0) with inclusive pops from the
    // graph root, so login becomes the only entry and Back from it leaves the app.
    viewModel.logout {
        navController.navigate("login") {
            popUpTo(0) { inclusive = true }
        }
    }
}

@Composable
private fun AnimatedContentScope.playerRoute(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    isTvDevice: Boolean,
    isInPictureInPictureMode: Boolean,
    onEnterPip: () -> Unit,
    playerState: State<PlayerUiState>,
    settings: State<AppSettings>,
    epgByStreamId: State<Map<String, ChannelEpgInfo>>,
    backStackEntry: NavBackStackEntry
) {
    // This is the active request's content id only for LIVE requests. A movie, an episode or no
    // request gives null.
    val liveChannelId = playerState.value.activeRequest?.takeIf { 
        it.mediaType == MediaType.LIVE 
    }?.contentId
    // Keyed on the id. Switching channels cancels the old run and starts the refresher for the new
    // channel, and switching to non-live playback stops the refresher.
    LaunchedEffect(liveChannelId) {
        if (liveChannelId != null) viewModel.startLiveEpgRefresher(liveChannelId)
        else viewModel.stopLiveEpgRefresher()
    }
    
    // currentLiveEpg is looked up by the live content id, and it stays null for non-live playback
    // or when the map has no entry. For both the channel and episode callbacks, false means
    // previous and true means next.
    VideoPlayerScreen(
        state = playerState.value, 
        player = viewModel.playerEngine, 
        aspectMode = settings.value.aspectMode, 
        onExit = remember(viewModel, navController) { 
            {
                // Prepare exit and navigate immediately
                viewModel.prepareExitPlayer()
                navController.popBackStack()
            }
        },
        onPrevChannel = remember(viewModel) { { viewModel.playAdjacentLiveChannel(false) } },
        onNextChannel = remember(viewModel) { { viewModel.playAdjacentLiveChannel(true) } },
        onPrevEpisode = remember(viewModel) { { viewModel.playAdjacentEpisode(false) } },
        onNextEpisode = remember(viewModel) { { viewModel.playAdjacentEpisode(true) } },
        currentLiveEpg = liveChannelId?.let { epgByStreamId.value[it] },
        isTvDevice = isTvDevice,
        isInPictureInPictureMode = isInPictureInPictureMode,
        onEnterPip = onEnterPip,
        settings = settings.value,
    )
}

private fun openFavoriteItem(
    fav: FavoriteEntity,
    liveChannels: List<LiveChannel>,
    movies: List<VodMovie>,
    seriesList: List<SeriesItem>,
    viewModel: MisaNoViewModel,
    navigate: (String) -> Unit
) {
    // The stored mediaType id is mapped back to a MediaType. Each branch gives the view model an
    // item and then navigates to the matching route.
    when (MediaType.fromId(fav.mediaType)) {
        MediaType.LIVE -> {
            // The catalog channel is preferred. If the favourite's stream is not in the loaded
            // list, a channel is rebuilt from the fields saved with the favourite.
            val channel = liveChannels.firstOrNull { it.streamId == fav.contentId }
                ?: LiveChannel(fav.contentId, fav.title, fav.categoryId, fav.posterUrl, fav.extraUrl)
            // The playlist is every loaded channel in the same category. ifEmpty covers a rebuilt
            // channel whose category has no loaded channels. Example: an empty catalog yields a
            // playlist of just the rebuilt channel.
            val pack = liveChannels.filter { it.categoryId == channel.categoryId }.ifEmpty { listOf(channel) }
            viewModel.playLiveChannel(channel, pack)
            navigate("player")
        }
        MediaType.MOVIE -> { 
            // A movie missing from the catalog is rebuilt from the favourite. A blank container
            // extension becomes "mp4", and the saved extra URL becomes the stream URL.
            viewModel.loadMovieDetails(
                movies.firstOrNull { it.streamId == fav.contentId } ?: VodMovie(
                    fav.contentId, fav.title, fav.categoryId, fav.posterUrl, 
                    containerExtension = fav.containerExtension.ifBlank { "mp4" }, 
                    streamUrl = fav.extraUrl
                )
            )
            navigate("movie_detail") 
        }
        MediaType.SERIES -> { 
            // A series missing from the catalog is rebuilt from its id, title, category and poster
            // only.
            viewModel.loadSeriesDetails(
                seriesList.firstOrNull { it.seriesId == fav.contentId } ?: SeriesItem(
                    fav.contentId, fav.title, fav.categoryId, fav.posterUrl
                )
            )
            navigate("series_detail") 
        }
    }
}

// Favourites destination opened on the "all" tab.
@Composable
private fun AnimatedContentScope.misaNoAppFavoritesAllDestination(
    backStackEntry: NavBackStackEntry,
    liveChannels: State<List<LiveChannel>>,
    movies: State<List<VodMovie>>,
    seriesList: State<List<SeriesItem>>,
    favorites: State<List<FavoriteEntity>>,
    watchProgressList: State<List<WatchProgress>>,
    viewModel: MisaNoViewModel,
    navController: NavHostController
) {
    // Each by delegate reads its State here, so onOpenFavorite uses the lists from the latest
    // composition.
    val allLiveChannels by liveChannels
    val allMovies by movies
    val allSeries by seriesList
    val allFavorites by favorites
    val allWatchProgress by watchProgressList
    FavoritesScreen(
        favorites = allFavorites,
        watchProgressList = allWatchProgress,
        initialTab = FavoritesTab.ALL,
        onBack = { navController.popBackStack() },
        onOpenFavorite = { fav ->
            openFavoriteItem(
                fav,
                allLiveChannels,
                allMovies,
                allSeries,
                viewModel
            ) { route -> navController.navigate(route) }
        },
        onRemoveFavorite = viewModel::removeFavorite,
        onResumeProgress = { progress ->
            viewModel.resumeWatchProgress(progress) {
                // The player is pushed only from the callback given to resumeWatchProgress, that
                // is, when the view model invokes it.
                navController.navigate("player")
            }
        },
        onRemoveProgress = viewModel::removeWatchProgress
    )
}

// Favourites destination opened on the "continue watching" tab.
@Composable
private fun AnimatedContentScope.misaNoAppFavoritesContinueDestination(
    backStackEntry: NavBackStackEntry,
    liveChannels: State<List<LiveChannel>>,
    movies: State<List<VodMovie>>,
    seriesList: State<List<SeriesItem>>,
    favorites: State<List<FavoriteEntity>>,
    watchProgressList: State<List<WatchProgress>>,
    viewModel: MisaNoViewModel,
    navController: NavHostController
) {
    val allLiveChannels by liveChannels
    val allMovies by movies
    val allSeries by seriesList
    val allFavorites by favorites
    val allWatchProgress by watchProgressList
    // This wiring is identical to the all-tab destination except for initialTab, so keep the two
    // in step when changing either one.
    FavoritesScreen(
        favorites = allFavorites,
        watchProgressList = allWatchProgress,
        initialTab = FavoritesTab.CONTINUE_WATCHING,
        onBack = { navController.popBackStack() },
        onOpenFavorite = { fav ->
            openFavoriteItem(
                fav,
                allLiveChannels,
                allMovies,
                allSeries,
                viewModel
            ) { route -> navController.navigate(route) }
        },
        onRemoveFavorite = viewModel::removeFavorite,
        onResumeProgress = { progress ->
            viewModel.resumeWatchProgress(progress) {
                navController.navigate("player")
            }
        },
        onRemoveProgress = viewModel::removeWatchProgress
    )
}

// Composable content for the downloads and settings routes of the app's navigation graph.
// The State readers (readSettings, readSession, ...) and logoutToLogin are declared in this file.

@Composable
private fun downloadsRouteContent(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    downloadsList: State<List<DownloadItem>>,
    downloadPlaybackError: State<String?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // onDispose runs when this route leaves composition. The playback error is therefore cleared
    // however the user leaves, not only through onBack.
    DisposableEffect(Unit) { onDispose { viewModel.clearDownloadPlaybackError() } }
    DownloadsScreen(
        downloads = readDownloadsList(downloadsList),
        onBack = remember(viewModel, navController) {
            {
                // The error is also cleared before resume and delete below, so a stale error
                // message is not shown alongside a new action.
                viewModel.clearDownloadPlaybackError()
                navController.popBackStack()
            }
        },
        onPlayDownloaded = remember(viewModel, navController) { { item -> playDownloadItem(viewModel, navController, item) } },
        onPauseDownload = remember(viewModel) { viewModel::pauseDownload },
        onResumeDownload = remember(viewModel) {
            { id ->
                viewModel.clearDownloadPlaybackError()
                viewModel.resumeDownload(id)
            }
        },
        onDeleteDownload = remember(viewModel) {
            { id ->
                viewModel.clearDownloadPlaybackError()
                viewModel.deleteDownload(id)
            }
        },
        playbackErrorMessage = readDownloadPlaybackError(downloadPlaybackError),
    )
}

private fun playDownloadItem(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    item: DownloadItem
) {
    // The player route is pushed only from the callback passed to playDownloadedItem.
    viewModel.playDownloadedItem(item) { navController.navigate("player") }
}

@Composable
private fun settingsRouteContent(
    viewModel: MisaNoViewModel,
    navController: NavHostController,
    whatsappUrl: String,
    telegramUrl: String,
    settingsState: State<AppSettings>,
    sessionState: State<AccountSession>,
    syncState: State<SyncUiState>,
    speedTestState: State<SpeedTestUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Settings, session and sync state are read during composition, so changes to any of them
    // recompose this screen.
    val settings = readSettings(settingsState)
    val session = readSession(sessionState)
    val syncUiState = readSyncState(syncState)
    // Each setter is wrapped in a lambda remembered on the view model, so SettingsScreen gets
    // stable callbacks. onSyncNow is a forced, non-silent sync. A null speed test state is
    // replaced by a default SpeedTestUiState().
    SettingsScreen(
        settings = settings,
        session = session,
        syncState = syncUiState,
        onBack = remember(navController) { { navController.popBackStack() } },
        onSetLanguage = remember(viewModel) { { viewModel.setLanguage(it) } },
        onToggleDarkMode = remember(viewModel) { { viewModel.setDarkMode(it) } },
        onSetAccentColor = remember(viewModel) { { viewModel.setAccentColor(it) } },
        onSetThemeStyle = remember(viewModel) { { viewModel.setThemeStyle(it) } },
        onApplyThemePreset = remember(viewModel) { { viewModel.applyThemePreset(it) } },
        onSetLiveStreamFormat = remember(viewModel) { { viewModel.setLiveStreamFormat(it) } },
        onSetBufferProfile = remember(viewModel) { { viewModel.setBufferProfile(it) } },
        onToggleAutoReconnect = remember(viewModel) { { viewModel.setAutoReconnect(it) } },
        onSetAspectMode = remember(viewModel) { { viewModel.setAspectMode(it) } },
        onToggleDefaultFullscreen = remember(viewModel) { { viewModel.setDefaultFullscreenPlayer(it) } },
        onSetSubtitleFontSize = remember(viewModel) { { viewModel.setSubtitleFontSize(it) } },
        onSetSubtitleColor = remember(viewModel) { { viewModel.setSubtitleColor(it) } },
        onSetSubtitleBackground = remember(viewModel) { { viewModel.setSubtitleBackground(it) } },
        onSetSubtitleFontFamily = remember(viewModel) { { viewModel.setSubtitleFontFamily(it) } },
        onToggleRememberCredentials = remember(viewModel) { { viewModel.setRememberCredentials(it) } },
        onSyncNow = remember(viewModel) { { viewModel.syncCatalog(forceRefresh = true, silent = false) } },
        onLogout = remember(viewModel, navController) {
            { logoutToLogin(viewModel, navController) }
        },
        speedTestState = readSpeedTestState(speedTestState) ?: SpeedTestUiState(),
        onRunSpeedTest = remember(viewModel) { viewModel::runSpeedTest },
        onApplySpeedTestRecommendation = remember(viewModel) { viewModel::applySpeedTestRecommendation },
        onClearSpeedTestResult = remember(viewModel) { viewModel::clearSpeedTestResult },
        whatsappGroupUrl = whatsappUrl,
        telegramGroupUrl = telegramUrl,
    )
}

// Helpers that read the current value out of each Compose state holder used by
// the app screen, plus the lifecycle effect that stops playback on ON_STOP
// while the app is not in picture-in-picture mode.

private fun readSettings(settingsDelegate: State<AppSettings>) = settingsDelegate.value
private fun readStartupSessionState(startupSessionStateDelegate: State<StartupSessionState>) = startupSessionStateDelegate.value
/**
 * These helpers are plain reads of State.value. When a composable calls one, the read is recorded
 * for that caller, which then recomposes when the value changes.
 */
private fun readSession(sessionDelegate: State<AccountSession>) = sessionDelegate.value
private fun readIsTowerSdMode(isTowerSdModeDelegate: State<Boolean>) = isTowerSdModeDelegate.value
private fun readLoginState(loginStateDelegate: State<LoginUiState>) = loginStateDelegate.value
private fun readSyncState(syncStateDelegate: State<SyncUiState>) = syncStateDelegate.value
private fun readPlayerState(playerStateDelegate: State<PlayerUiState>) = playerStateDelegate.value

private fun readLiveCategories(liveCategoriesDelegate: State<List<CategoryItem>>) = liveCategoriesDelegate.value
private fun readLiveChannels(liveChannelsDelegate: State<List<LiveChannel>>) = liveChannelsDelegate.value
private fun readRemindedMatchIds(remindedMatchIdsDelegate: State<Set<String>>) = remindedMatchIdsDelegate.value

private fun readVodCategories(vodCategoriesDelegate: State<List<CategoryItem>>) = vodCategoriesDelegate.value
private fun readMovies(moviesDelegate: State<List<VodMovie>>) = moviesDelegate.value

private fun readSeriesCategories(seriesCategoriesDelegate: State<List<CategoryItem>>) = seriesCategoriesDelegate.value
private fun readSeriesList(seriesListDelegate: State<List<SeriesItem>>) = seriesListDelegate.value

private fun readFavorites(favoritesDelegate: State<List<FavoriteEntity>>) = favoritesDelegate.value
private fun readFavoriteKeys(favoriteKeysDelegate: State<Set<String>>) = favoriteKeysDelegate.value
private fun readWatchProgressList(watchProgressListDelegate: State<List<WatchProgress>>) = watchProgressListDelegate.value
private fun readDownloadsList(downloadsListDelegate: State<List<DownloadItem>>) = downloadsListDelegate.value

private fun readCatalogCounts(catalogCountsDelegate: State<Triple<Int, Int, Int>>) = catalogCountsDelegate.value
private fun readUserCounts(userCountsDelegate: State<Triple<Int, Int, Int>>) = userCountsDelegate.value

private fun readMatchState(matchStateDelegate: State<MatchScheduleUiState>) = matchStateDelegate.value

private fun readMovieDetailState(movieDetailStateDelegate: State<DetailUiState<MovieDetails>>) = movieDetailStateDelegate.value
private fun readSeriesDetailState(seriesDetailStateDelegate: State<DetailUiState<SeriesDetails>>) = seriesDetailStateDelegate.value

private fun readActiveLiveChannel(activeLiveChannelDelegate: State<LiveChannel?>) = activeLiveChannelDelegate.value
private fun readEpgByStreamId(epgByStreamIdDelegate: State<Map<String, ChannelEpgInfo>>) = epgByStreamIdDelegate.value
private fun readRemoteConfig(remoteConfigDelegate: State<RemoteAppConfig>) = remoteConfigDelegate.value
private fun readUpdateState(updateStateDelegate: State<AppUpdateUiState>) = updateStateDelegate.value
private fun readAnnouncementDismissed(announcementDismissedDelegate: State<Boolean>) = announcementDismissedDelegate.value
/**
 * The speed test State is nullable, and settingsRouteContent substitutes a default for null.
 */
private fun readSpeedTestState(speedTestStateDelegate: State<SpeedTestUiState?>) = speedTestStateDelegate.value
private fun readDownloadPlaybackError(downloadPlaybackErrorDelegate: State<String?>) = downloadPlaybackErrorDelegate.value
private fun readIsInPip(currentInPipDelegate: State<Boolean>) = currentInPipDelegate.value

private fun LifecycleOwner.pipLifecycleEffect(
    viewModel: MisaNoViewModel,
    currentInPipDelegate: State<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { owner, event ->
        handlePipLifecycleEvent(viewModel, currentInPipDelegate, owner, event)
    }

    lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycle.removeObserver(observer)
    }
}

private fun handlePipLifecycleEvent(
    viewModel: MisaNoViewModel,
    currentInPipDelegate: State<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    if (event == Lifecycle.Event.ON_STOP && !readIsInPip(currentInPipDelegate)) {
        viewModel.stopAndReleasePlayer()
    }
}
