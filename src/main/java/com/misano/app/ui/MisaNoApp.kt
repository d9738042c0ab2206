package com.misano.app.ui

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.misano.app.ui.components.AppUpdateDialog
import com.misano.app.viewmodel.StartupSessionState
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * Root composable. It shows a blank splash until the startup session is Ready, then builds the
 * navigation graph and shows the update dialog over it when the remote config calls for one.
 */
@Composable
fun MisaNoApp(
    viewModel: MisaNoViewModel,
    onEnterPip: () -> Unit = {},
    onPipEligibilityChanged: (Boolean) -> Unit = {},
    pendingMatchScheduleOpen: Boolean = false,
    onConsumedMatchScheduleOpen: () -> Unit = {}
) {
    // Each flow is collected only while the lifecycle is at least STARTED. The values keep their
    // last emission while the app is in the background.
    val loginState by viewModel.loginUiState.collectAsStateWithLifecycle()
    val startupSessionState by viewModel.startupSessionState.collectAsStateWithLifecycle()
    val sessionState by viewModel.accountSession.collectAsStateWithLifecycle()
    val remoteConfig by viewModel.remoteConfig.collectAsStateWithLifecycle()
    val announcementDismissed by viewModel.announcementDismissed.collectAsStateWithLifecycle()
    val syncState by viewModel.syncUiState.collectAsStateWithLifecycle()
    val catalogCounts by viewModel.catalogCounts.collectAsStateWithLifecycle()
    val userCounts by viewModel.userCounts.collectAsStateWithLifecycle()
    val liveCategories by viewModel.liveCategories.collectAsStateWithLifecycle()
    val liveChannels by viewModel.liveChannels.collectAsStateWithLifecycle()
    val favoriteKeys by viewModel.favoriteChannelIds.collectAsStateWithLifecycle()
    val activeLiveChannel by viewModel.activeLiveChannel.collectAsStateWithLifecycle()
    val isTowerSdMode by viewModel.isTowerSdMode.collectAsStateWithLifecycle()
    val epgByStreamId by viewModel.epgByStreamId.collectAsStateWithLifecycle()
    val vodCategories by viewModel.vodCategories.collectAsStateWithLifecycle()
    val movies by viewModel.movies.collectAsStateWithLifecycle()
    val watchProgressList by viewModel.watchProgressList.collectAsStateWithLifecycle()
    val movieDetailState by viewModel.movieDetailState.collectAsStateWithLifecycle()
    val downloadsList by viewModel.downloadsList.collectAsStateWithLifecycle()
    val seriesCategories by viewModel.seriesCategories.collectAsStateWithLifecycle()
    val seriesList by viewModel.seriesList.collectAsStateWithLifecycle()
    val seriesDetailState by viewModel.seriesDetailState.collectAsStateWithLifecycle()
    val matchState by viewModel.matchUiState.collectAsStateWithLifecycle()
    val remindedMatchIds by viewModel.remindedMatchIds.collectAsStateWithLifecycle()
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val playerState by viewModel.playerUiState.collectAsStateWithLifecycle()
    val downloadPlaybackError by viewModel.downloadPlaybackError.collectAsStateWithLifecycle()
    val speedTestState by viewModel.speedTestState.collectAsStateWithLifecycle()
    val context = androidx.compose.ui.platform.LocalContext.current
    // This is keyed on context, so the leanback feature lookup runs once per context rather than
    // on every recomposition.
    val isTvDevice = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
    val view = LocalView.current
    // This is worked out again on every recomposition, so it reflects the activity's current
    // picture-in-picture state. It is false below API 24, or when the view's context is not itself
    // a ComponentActivity.
    val isInPictureInPictureMode = rememberUpdatedState(
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N &&
            view.context is ComponentActivity &&
            (view.context as ComponentActivity).isInPictureInPictureMode
    ).value
    val updateState by viewModel.appUpdateUiState.collectAsStateWithLifecycle()
    val whatsappUrl = "https://chat.example/invite"
    val telegramUrl = "https://t.example/channel"

    MisaNoTheme {
        val readyStartupSession = startupSessionState as? StartupSessionState.Ready
        // Returning here skips rememberNavController and the NavHost entirely. No navigation state
        // exists until the startup session is Ready.
        if (readyStartupSession == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .testTag("startup_splash_screen")
            )
            return@MisaNoTheme
        }
        val navController = rememberNavController()
        val backStackEntry by navController.currentBackStackEntryAsState()
        // This is null until the NavHost has set its graph and produced a back stack entry. The
        // route checks below then treat the current screen as neither player nor match_schedule.
        val currentRoute = backStackEntry?.destination?.route
        // This is remembered with no keys, so the start destination is fixed by the session seen
        // on the first Ready composition. Later login, logout or expiry does not change it; moving
        // between login and home is left to the screens and effects.
        val startDestination = remember {
            if (readyStartupSession.session.isAuthenticated && !readyStartupSession.session.isExpired) "home" else "login"
        }

        // PiP eligibility is reported only on the player route with an active request that is
        // playing or buffering. Pausing, clearing the request or leaving the route reports false.
        LaunchedEffect(
            currentRoute,
            playerState.activeRequest,
            playerState.isPlaying,
            playerState.isBuffering
        ) {
            onPipEligibilityChanged(
                currentRoute == "player" &&
                    playerState.activeRequest != null &&
                    (playerState.isPlaying || playerState.isBuffering)
            )
        }

        // A pending schedule open stays pending until the session is authenticated and not
        // expired. The session flags are keys, so a later login relaunches this effect and
        // completes the request.
        LaunchedEffect(
            pendingMatchScheduleOpen,
            sessionState.isAuthenticated,
            sessionState.isExpired
        ) {
            if (pendingMatchScheduleOpen && sessionState.isAuthenticated && !sessionState.isExpired) {
                // currentRoute is the value captured when the effect launched. The check avoids
                // stacking a second match_schedule entry when that screen is already showing.
                if (currentRoute != "match_schedule") {
                    navController.navigate("match_schedule")
                }
                // The request is consumed whether or not navigation happened, so the same pending
                // flag never navigates twice.
                onConsumedMatchScheduleOpen()
            }
        }

        // This runs on the first composition and whenever authentication or expiry flips. Changes
        // to other session fields do not call onSessionChanged.
        LaunchedEffect(sessionState.isAuthenticated, sessionState.isExpired) {
            viewModel.onSessionChanged(sessionState)
        }

        NavHost(
            navController = navController,
            startDestination = startDestination
        ) {
            composable("login") {
                // This shadows the outer context with the one provided inside this destination,
                // which is the one the contact action receives.
                val context = LocalContext.current
                LoginScreen(
                    onLogin = { baseUrl, username, password ->
                        viewModel.login(baseUrl, username, password)
                    },
                    isLoading = loginState.isLoading,
                    errorMessage = loginState.error,
                    onContactWhatsApp = {
                        loginDestination(whatsappUrl, navController, context)
                    }
                )
            }
            composable("home") {
                val context = LocalContext.current
                HomeDashboardScreen(
                    remoteConfig = remoteConfig,
                    isAnnouncementDismissed = announcementDismissed,
                    isLoading = syncState.isLoading,
                    counts = catalogCounts,
                    userCounts = userCounts,
                    onDismissAnnouncement = {
                        viewModel.dismissAnnouncement()
                    },
                    onOpenLiveTv = {
                        homeDestination(navController, "live_tv")
                    },
                    onOpenMovies = {
                        homeDestination(navController, "movies")
                    },
                    onOpenSeries = {
                        homeDestination(navController, "series")
                    },
                    onOpenDownloads = {
                        homeDestination(navController, "downloads")
                    },
                    onOpenFavorites = {
                        homeDestination(navController, "favorites")
                    },
                    onOpenSettings = {
                        homeDestination(navController, "settings")
                    },
                    onOpenWhatsApp = {
                        homeDestination(whatsappUrl, navController, context)
                    },
                    onOpenTelegram = {
                        homeDestination(telegramUrl, navController, context)
                    },
                    onPlayChannel = {
                        homeDestination(navController, viewModel, context, it)
                    },
                    onCacheLiveLogos = {
                        homeDestination(viewModel, it)
                    }
                )
            }
            composable("live_tv") {
                val context = LocalContext.current
                LiveTvScreen(
                    categories = liveCategories,
                    channels = liveChannels,
                    favoriteIds = favoriteKeys,
                    onToggleFavorite = {
                        liveTvDestination(viewModel, it)
                    },
                    onPlayChannel = { channel, fromFavorites ->
                        liveTvDestination(
                            navController = navController,
                            viewModel = viewModel,
                            context = context,
                            channel = channel,
                            fromFavorites = fromFavorites
                        )
                    },
                    onLoadMoreChannels = {
                        liveTvDestination(viewModel, it)
                    },
                    onSearchChannels = { query, categoryId ->
                        liveTvDestination(viewModel, query, categoryId)
                    }
                )
            }
            composable("movies") {
                MoviesScreen(
                    movies = movies,
                    watchProgressList = watchProgressList,
                    favoriteIds = favoriteKeys,
                    onToggleFavorite = {
                        moviesDestination(viewModel, it)
                    },
                    onPlayMovie = { movie, fromFavorites ->
                        moviesDestination(
                            navController = navController,
                            viewModel = viewModel,
                            movie = movie,
                            fromFavorites = fromFavorites
                        )
                    },
                    onOpenMovie = {
                        moviesDestination(navController, it)
                    },
                    onLoadMoreMovies = {
                        moviesDestination(viewModel, it)
                    },
                    onSearchMovies = {
                        moviesDestination(viewModel, it)
                    }
                )
            }
            composable("movie_detail") {
                val context = LocalContext.current
                MovieDetailScreen(
                    state = movieDetailState,
                    onBack = {
                        movieDetailDestination(navController)
                    },
                    onPlay = {
                        movieDetailDestination(navController, viewModel, it, context, true)
                    },
                    onStartOver = {
                        movieDetailDestination(navController, viewModel, it, context, false)
                    },
                    onDownload = {
                        movieDetailDestination(viewModel, it)
                    }
                )
            }
            composable("series") {
                SeriesScreen(
                    seriesCategories = seriesCategories,
                    seriesList = seriesList,
                    favoriteIds = favoriteKeys,
                    onToggleFavorite = {
                        seriesDestination(viewModel, it)
                    },
                    onPlayDownloadedEpisode = {
                        seriesDestination(navController, viewModel, it)
                    },
                    onPlayEpisode = { streamUrl, episodeTitle, episodeThumbnail, episodeContentId, fromFavorites ->
                        seriesDestination(
                            navController = navController,
                            viewModel = viewModel,
                            streamUrl = streamUrl,
                            episodeTitle = episodeTitle,
                            episodeThumbnail = episodeThumbnail,
                            episodeContentId = episodeContentId,
                            fromFavorites = fromFavorites
                        )
                    },
                    onOpenSeries = {
                        seriesDestination(navController, it)
                    },
                    onLoadMoreSeries = {
                        seriesDestination(viewModel, it)
                    },
                    onSearchSeries = {
                        seriesDestination(viewModel, it)
                    }
                )
            }
            composable("series_detail") {
                val context = LocalContext.current
                SeriesDetailScreen(
                    state = seriesDetailState,
                    onBack = {
                        seriesDetailDestination(navController)
                    },
                    onPlayEpisode = { streamUrl, episodeTitle, episodeThumbnail, episodeContentId ->
                        seriesDetailDestination(
                            navController = navController,
                            viewModel = viewModel,
                            streamUrl = streamUrl,
                            episodeTitle = episodeTitle,
                            episodeThumbnail = episodeThumbnail,
                            episodeContentId = episodeContentId
                        )
                    },
                    onPlayDownloadedEpisode = {
                        seriesDetailDestination(navController, viewModel, it)
                    },
                    onDownloadEpisode = { item, context, fileName, manualDownload ->
                        seriesDetailDestination(
                            viewModel = viewModel,
                            item = item,
                            context = context,
                            fileName = fileName,
                            manualDownload = manualDownload
                        )
                    },
                    onDeleteDownloadedEpisode = {
                        seriesDetailDestination(viewModel, it, context)
                    },
                    onSelectSeason = {
                        seriesDetailDestination(viewModel, it)
                    }
                )
            }
            composable("match_schedule") {
                MatchScheduleScreen(
                    matches = matchState.filteredMatches,
                    remindedMatchIds = remindedMatchIds,
                    selectedFilter = matchState.selectedFilter,
                    onSelectFilter = {
                        matchScheduleDestination(viewModel, it)
                    },
                    onToggleReminder = {
                        matchScheduleDestination(viewModel, it)
                    }
                )
            }
            composable("favorites") {
                val context = LocalContext.current
                FavoritesScreen(
                    favorites = favorites,
                    liveChannels = liveChannels,
                    movies = movies,
                    series = seriesList,
                    onOpenFavorite = { type, contentId ->
                        favoritesDestination(
                            navController = navController,
                            viewModel = viewModel,
                            context = context,
                            contentType = type,
                            contentId = contentId,
                            favoritesCount = favorites.size
                        )
                    },
                    onRemoveFavorite = { key ->
                        favoritesDestination(viewModel, key)
                    }
                )
            }
            composable("continue_watching") {
                ContinueWatchingScreen(
                    items = watchProgressList,
                    liveChannels = liveChannels,
                    movies = movies,
                    onOpenContinueItem = {
                        continueWatchingDestination(navController, it)
                    }
                )
            }
            composable("downloads") {
                val context = LocalContext.current
                DownloadsScreen(
                    downloads = downloadsList,
                    downloadPlaybackError = downloadPlaybackError,
                    onPlayDownload = {
                        downloadsDestination(navController, it)
                    },
                    onRetryPlayback = {
                        viewModel.retryDownloadPlayback()
                    },
                    onRetrySync = {
                        viewModel.syncAllData()
                    },
                    onDeleteDownload = {
                        downloadsDestination(viewModel, it, context)
                    }
                )
            }
            composable("settings") {
                val context = LocalContext.current
                SettingsScreen(
                    session = sessionState,
                    syncState = syncState,
                    probeResults = speedTestState.results,
                    mirrorSpeedTestResults = speedTestState.mirrorResults,
                    isRunningSpeedTest = speedTestState.isRunning,
                    isRunningMirrorSpeedTest = speedTestState.isRunningMirrors,
                    onRunSpeedTest = {
                        settingsDestination(viewModel)
                    },
                    onRunMirrorSpeedTest = {
                        settingsDestination(viewModel, it)
                    },
                    onRefreshAllData = {
                        settingsDestination(viewModel)
                    },
                    onLogout = {
                        settingsDestination(viewModel)
                    },
                    onContactWhatsApp = {
                        settingsDestination(whatsappUrl, navController, context)
                    },
                    onContactTelegram = {
                        settingsDestination(telegramUrl, navController, context)
                    },
                    onCheckForUpdates = viewModel::checkForAppUpdate
                )
            }
            // Leaving the player, by navigate or pop, runs no exit animation.
            composable(
                "player",
                exitTransition = { ExitTransition.None },
                popExitTransition = { ExitTransition.None }
            ) {
                PlayerScreen(
                    activePlayer = viewModel.getActivePlayer(),
                    title = playerState.title,
                    subtitle = playerState.subtitle,
                    isPlaying = playerState.isPlaying,
                    isBuffering = playerState.isBuffering,
                    isTvDevice = isTvDevice,
                    isInPictureInPictureMode = isInPictureInPictureMode,
                    showTowerSeekBar = playerState.activeRequest?.requiresSurfaceView == true,
                    positionMs = if (playerState.activeRequest?.requiresSurfaceView == true) {
                        // The progress flows are collected only while the active request requires
                        // a SurfaceView. Collection starts and stops as that flag flips, and 0 is
                        // passed otherwise.
                        viewModel.playerProgressState.positionMs.collectAsStateWithLifecycle().value
                    } else {
                        0L
                    },
                    durationMs = if (playerState.activeRequest?.requiresSurfaceView == true) {
                        viewModel.playerProgressState.durationMs.collectAsStateWithLifecycle().value
                    } else {
                        0L
                    },
                    onSeekTo = { positionMs ->
                        viewModel.seekPlayerTo(positionMs)
                    },
                    onEnterPip = onEnterPip,
                    onBack = {
                        playerDestination(navController)
                    }
                )
            }
        }

        // The delegated property is copied to a local so the null check smart-casts for the checks
        // below and for AppUpdateDialog.
        val updateConfig = remoteConfig
        // Any config with versionCode 1 or lower, or with a blank apkUrl, never shows the dialog.
        // A forced update ignores a previous dismissal. For example, versionCode 5 with
        // forceUpdate true still shows after dismissAppUpdate.
        val shouldShowUpdate = updateConfig != null &&
            updateConfig.versionCode > 1 &&
            updateConfig.apkUrl.isNotBlank() &&
            (!updateState.isDismissed || updateConfig.forceUpdate)

        // The dialog is composed after the NavHost, so it draws over whichever destination is
        // current.
        if (shouldShowUpdate) {
            AppUpdateDialog(
                config = updateConfig,
                updateUiState = updateState,
                onDismiss = viewModel::dismissAppUpdate,
                onStartUpdate = viewModel::startAppUpdate
            )
        }
    }
}
