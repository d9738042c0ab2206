/*
 * Holds the app's screen state and turns UI actions into calls on the repository, the player
 * engine, match reminders, app updates and the speed test. Repository flows are exposed as
 * StateFlows through stateIn. Some start eagerly because code here reads their value directly; the
 * others run only while observed. Private MutableStateFlows carry per-screen state such as login,
 * sync, matches, details, EPG, speed test and update progress. Most actions launch a coroutine in
 * viewModelScope, set a loading flag, await an ApiResult and write back either data or a localized
 * error. The init block feeds settings to the player engine, saves non-live playback progress,
 * runs a 30-minute silent sync loop while the session is valid, and fetches the remote config
 * once.
 */
package com.misano.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.misano.app.data.download.MediaDownloadManager
import com.misano.app.data.local.PreferencesRepository
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppAccentColor
import com.misano.app.data.model.AppLanguage
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.AppThemeStyle
import com.misano.app.data.model.AppUpdateUiState
import com.misano.app.data.model.BufferProfile
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.ConnectionMode
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.data.model.MatchFixture
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.PlaybackRequest
import com.misano.app.data.model.RemoteAppConfig
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.SpeedTestTier
import com.misano.app.data.model.SpeedTestUiState
import com.misano.app.data.model.SubtitleBackground
import com.misano.app.data.model.SubtitleColor
import com.misano.app.data.model.SubtitleFontFamily
import com.misano.app.data.model.SubtitleFontSize
import com.misano.app.data.model.ThemePreset
import com.misano.app.data.model.TowerSdFilter
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.data.remote.ApiErrorCode
import com.misano.app.data.remote.ApiResult
import com.misano.app.data.remote.ApkInstallResult
import com.misano.app.data.remote.AppUpdateManager
import com.misano.app.data.remote.RemoteConfigManager
import com.misano.app.data.remote.SpeedTestClient
import com.misano.app.data.repository.MisaNoRepository
import com.misano.app.notifications.MatchReminderManager
import com.misano.app.player.PlayerUiState
import com.misano.app.player.TrackOption
import com.misano.app.player.VarPlayerEngine
import com.misano.app.ui.i18n.AppStrings
import com.misano.app.ui.i18n.stringsFor
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The player engine and the managers are constructed here from the application, so each instance
 * of this view model has its own set; onCleared releases the engine.
 */
class MisaNoViewModel(application: Application) : AndroidViewModel(application) {

    private val database = MisaNoDatabase.getInstance(application)
    private val preferences = PreferencesRepository(application)
    /**
     * Public. It also supplies the settings and session flows that the StateFlows below share, so
     * every setting or session change made through it reaches those fields.
     */
    val repository = MisaNoRepository(application, database.misaNoDao(), preferences)
    /**
     * Public. playerState and every playback method below go through this single engine, and its
     * active request later drives channel and episode stepping.
     */
    val playerEngine = VarPlayerEngine(application)
    private val remoteConfigManager = RemoteConfigManager()
    private val appUpdateManager = AppUpdateManager(application)
    private val speedTestClient = SpeedTestClient()
    private val matchReminderManager = MatchReminderManager(application)

    /**
     * Started eagerly with a default AppSettings, so settings.value and currentStrings can be read
     * before any screen subscribes; init also collects it to push settings into the engine.
     */
    val settings: StateFlow<AppSettings> = repository.settingsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Holds Loading until StartupSessionFlow first emits from the repository's session flow, and
     * is started eagerly so the value is ready at launch.
     */
    val startupSessionState: StateFlow<StartupSessionState> = StartupSessionFlow(repository.sessionFlow)
        .stateIn(viewModelScope, SharingStarted.Eagerly, StartupSessionState.Loading)

    /**
     * Eager, so session.value is current when triggerBackgroundSyncOnOpen, the periodic sync and
     * setLiveStreamFormat read it without subscribing. Until the first emission it holds a default
     * AccountSession.
     */
    val session: StateFlow<AccountSession> = repository.sessionFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AccountSession())

    /**
     * Kept here as well as pushed to the engine, because the settings collector in init reads it
     * to decide whether to repeat setTowerSdMode(false) after each settings change.
     */
    private val _isTowerSdMode = MutableStateFlow(false)
    val isTowerSdMode = _isTowerSdMode.asStateFlow()

    val playerState: StateFlow<PlayerUiState> = playerEngine.uiState
    /**
     * Catalog flows use WhileSubscribed(5000): upstream collection stops 5 s after the last
     * observer leaves, and the last value stays readable through .value.
     */
    val liveCategories = repository.liveCategoriesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * playLiveChannel's default playlist reads this value, which stays an empty list if no screen
     * has collected the flow yet.
     */
    val liveChannels = repository.liveChannelsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** Eagerly shared: toggleMatchReminder reads it even when no screen observes it. */
    val remindedMatchIds: StateFlow<Set<String>> = repository.matchReminderIdsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val vodCategories = repository.vodCategoriesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val movies = repository.moviesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val seriesCategories = repository.seriesCategoriesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val seriesList = repository.seriesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val favorites = repository.favoritesFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Keys have the form "<mediaType id>:<contentId>", e.g. a LIVE favourite with contentId "42"
     * gives "live:42"; lookups must build the key the same way.
     */
    val favoriteKeys = favorites.combine(kotlinx.coroutines.flow.MutableStateFlow(Unit)) { favList, _ ->
        favList.map { "${it.mediaType}:${it.contentId}" }.toSet()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    /**
     * Like the catalog flows, these stop 5 s after their last observer leaves and start as empty
     * lists.
     */
    val watchProgressList = repository.watchProgressFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val downloadsList = repository.downloadsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Database counts (live, movies, series)
    val catalogCounts: StateFlow<Triple<Int, Int, Int>> =
        combine(repository.liveCountFlow, repository.moviesCountFlow, repository.seriesCountFlow) { live, movies, series ->
            Triple(live, movies, series)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Triple(0, 0, 0))

    /**
     * The Triple order is favourites, watch-progress entries, downloads. Both count triples hold
     * (0, 0, 0) until the database emits.
     */
    val userCounts: StateFlow<Triple<Int, Int, Int>> =
        combine(repository.favoritesCountFlow, repository.watchProgressCountFlow, repository.downloadsCountFlow) { favs, prog, downs ->
            Triple(favs, prog, downs)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Triple(0, 0, 0))

    /**
     * Login screen state: the probe result, a loading flag and a localized error. Only
     * clearLoginError, probeServer and the two login methods write it.
     */
    private val _loginState = MutableStateFlow(LoginUiState())
    val loginState = _loginState.asStateFlow()

    /**
     * Written by both login methods and by syncCatalog. isServerConnected is set to true on a
     * successful login and recomputed after each sync.
     */
    private val _syncState = MutableStateFlow(SyncUiState())
    val syncState = _syncState.asStateFlow()

    /**
     * Holds the selected day offset and league filter next to the fetched fixtures;
     * fetchMatchBroadcasters patches single fixtures in place.
     */
    private val _matchState = MutableStateFlow(MatchScheduleUiState())
    val matchState = _matchState.asStateFlow()

    /**
     * One holder for whichever movie was opened last; each loadMovieDetails call replaces it as a
     * whole.
     */
    private val _movieDetailState = MutableStateFlow(DetailUiState<MovieDetails>())
    val movieDetailState = _movieDetailState.asStateFlow()

    private val _seriesDetailState = MutableStateFlow(DetailUiState<SeriesDetails>())
    val seriesDetailState = _seriesDetailState.asStateFlow()

    // Tracks the live channel currently being watched.
    private val _activeLiveChannel = MutableStateFlow<LiveChannel?>(null)
    /**
     * Set in playLiveChannel before playback starts, and cleared by clearActiveLiveChannel,
     * prepareExitPlayer, stopAndReleasePlayer and logout.
     */
    val activeLiveChannel = _activeLiveChannel.asStateFlow()

    /** EPG info keyed by stream id; filled lazily by [loadChannelEpg]. */
    private val _epgByStreamId = MutableStateFlow<Map<String, ChannelEpgInfo>>(emptyMap())
    /**
     * Entries are only added or replaced, never removed, so a channel keeps its last EPG for the
     * life of this view model.
     */
    val epgByStreamId = _epgByStreamId.asStateFlow()
    /**
     * Holds the stream ids whose EPG request is running. loadChannelEpg adds an id before
     * launching and removes it in finally, so repeat calls for the same id are dropped until the
     * first one completes, even when it fails.
     */
    private val inFlightEpgIds = mutableSetOf<String>()

    /**
     * Null until the init fetch returns a config. A null result from fetchConfig leaves it null,
     * which makes downloadAndInstallUpdate do nothing and lets dismissUpdateDialog always dismiss.
     */
    private val _remoteConfig = MutableStateFlow<RemoteAppConfig?>(null)
    val remoteConfig = _remoteConfig.asStateFlow()

    private val _updateState = MutableStateFlow(AppUpdateUiState())
    val updateState = _updateState.asStateFlow()

    private val _announcementDismissed = MutableStateFlow(false)
    /**
     * Kept only in memory, so the dismissal is lost when this view model is cleared.
     */
    val announcementDismissed = _announcementDismissed.asStateFlow()

    private val _speedTestState = MutableStateFlow(SpeedTestUiState())
    val speedTestState = _speedTestState.asStateFlow()

    /**
     * Holds the running test so that a new run or clearSpeedTestResult can cancel it first.
     */
    private var speedTestJob: Job? = null

    /**
     * Set when a downloaded file can't be played, and cleared by the next successful
     * playDownloadedItem or by clearDownloadPlaybackError.
     */
    private val _downloadPlaybackError = MutableStateFlow<String?>(null)
    val downloadPlaybackError = _downloadPlaybackError.asStateFlow()

    /**
     * Recomputed on each read from the current language, so messages built after a language change
     * use the new strings. Before settings first emit, the default AppSettings decides the
     * language.
     */
    private val currentStrings: AppStrings get() = stringsFor(settings.value.language)

    init {
        viewModelScope.launch {
            // Each settings emission is passed to the engine. While tower SD mode is off in this
            // view model, setTowerSdMode(false) is repeated after it; while it is on, the engine's
            // mode is left as it is.
            settings.collect { settings ->
                playerEngine.applySettings(settings)
                if (!_isTowerSdMode.value) {
                    playerEngine.setTowerSdMode(false)
                }
            }
        }
        // The engine reports a position for its request, and each report launches a save. Live
        // streams, blank content ids and unknown or zero durations are skipped, so
        // SaveWatchProgressAction only ever sees a positive duration.
        playerEngine.setProgressCallback { request, positionMs, durationMs ->
            viewModelScope.launch {
                if (request.mediaType == MediaType.LIVE) return@launch
                if (request.contentId.isBlank() || durationMs <= 0L) return@launch
                SaveWatchProgressAction(request, this@MisaNoViewModel, positionMs, durationMs)()
            }
        }

        // Periodic silent catalog sync (every 30 minutes)
        viewModelScope.launch {
            while (true) {
                // 30 * 60 * 1000 = 1,800,000 ms. The loop waits first, so it never syncs at
                // startup; triggerBackgroundSyncOnOpen covers that case. The loop ends only when
                // viewModelScope is cancelled.
                delay(30 * 60 * 1000L)
                // Checked after each wait, so logging out stops the syncs without cancelling the
                // loop.
                if (session.value.isAuthenticated && !session.value.isExpired) {
                    syncCatalog(forceRefresh = false, silent = true)
                }
            }
        }

        // Fetch remote app configuration
        viewModelScope.launch {
            // Runs once with no retry, so a failed fetch leaves remoteConfig null for the life of
            // this view model.
            remoteConfigManager.fetchConfig()?.let { config ->
                _remoteConfig.value = config
            }
        }
    }

    fun clearLoginError() {
        _loginState.update { it.copy(errorMessage = null) }
    }

    /**
     * The previous probe result is cleared before the call so a stale result is never shown next
     * to the spinner. Concurrent probes are not cancelled, so the last one to finish wins.
     */
    fun probeServer(serverUrl: String) {
        viewModelScope.launch {
            _loginState.update { it.copy(isProbing = true, probeResult = null) }
            val result = repository.probeServer(serverUrl)
            _loginState.update { it.copy(isProbing = false, probeResult = result) }
        }
    }

    fun loginXtream(
        serverUrl: String,
        username: String,
        password: String,
        rememberCredentials: Boolean,
        onSuccess: () -> Unit,
    ) {
        // Blank fields are rejected with a localized message before any coroutine starts; the
        // server URL is passed on unchecked.
        if (username.isBlank() || password.isBlank()) {
            _loginState.update { it.copy(errorMessage = currentStrings.errEmptyFields) }
            return
        }
        viewModelScope.launch {
            _loginState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.loginXtream(serverUrl, username, password, rememberCredentials)) {
                is ApiResult.Success -> {
                    // Resetting the flag lets a later triggerBackgroundSyncOnOpen sync again, on
                    // top of the forced sync started below.
                    hasTriggeredInitialSync = false
                    _syncState.update { it.copy(isServerConnected = true, error = null) }
                    _loginState.update { it.copy(isLoading = false, errorMessage = null) }
                    // onSuccess runs first, and syncCatalog then launches its own coroutine, so
                    // navigation does not wait for the catalog to download.
                    onSuccess()
                    // Force a sync after successful login
                    syncCatalog(forceRefresh = true, silent = false)
                }
                is ApiResult.Error -> {
                    _loginState.update {
                        // The repository's error code is turned into the current language's text,
                        // with its detail appended unless the credentials were wrong.
                        it.copy(isLoading = false, errorMessage = mapErrorToLocalized(result.code, result.detail))
                    }
                }
            }
        }
    }

    fun loginM3u(m3uUrl: String, rememberCredentials: Boolean, onSuccess: () -> Unit) {
        if (m3uUrl.isBlank()) {
            _loginState.update { it.copy(errorMessage = currentStrings.errInvalidUrl) }
            return
        }
        viewModelScope.launch {
            _loginState.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = repository.loginM3u(m3uUrl, rememberCredentials)) {
                is ApiResult.Success -> {
                    // Marked as already synced, so triggerBackgroundSyncOnOpen does nothing after
                    // an M3U login. Unlike loginXtream, no sync is started here.
                    hasTriggeredInitialSync = true
                    _syncState.update { it.copy(isServerConnected = true, error = null) }
                    _loginState.update { it.copy(isLoading = false, errorMessage = null) }
                    onSuccess()
                }
                is ApiResult.Error -> {
                    _loginState.update {
                        it.copy(isLoading = false, errorMessage = mapErrorToLocalized(result.code, result.detail))
                    }
                }
            }
        }
    }

    /**
     * Set by triggerBackgroundSyncOnOpen and by the M3U login, and cleared by the Xtream login and
     * by logout. It lives only in this instance and is not persisted.
     */
    private var hasTriggeredInitialSync = false

    /**
     * Runs at most one silent sync per reset of the flag. If the session is not authenticated yet
     * or has expired, the flag stays false, so a later call can still sync.
     */
    fun triggerBackgroundSyncOnOpen() {
        if (hasTriggeredInitialSync) return
        val currentSession = session.value
        if (currentSession.isAuthenticated && !currentSession.isExpired) {
            hasTriggeredInitialSync = true
            // Silent, non-forced sync when the app opens
            syncCatalog(forceRefresh = false, silent = true)
        }
    }

    /**
     * Each call launches a new coroutine, and overlapping calls are not merged. isSyncing turns
     * false as soon as the first of them ends, even if another is still running.
     */
    fun syncCatalog(forceRefresh: Boolean = true, silent: Boolean = false) {
        viewModelScope.launch {
            // A silent sync keeps the message already shown, while a visible one clears it; error
            // is cleared in both cases.
            _syncState.update { it.copy(isSyncing = true, message = if (silent) it.message else null, error = null) }
            when (val result = repository.syncAllCatalog(forceRefresh)) {
                is ApiResult.Success -> {
                    // On success a visible sync shows the contentUpdated text, and a silent one
                    // clears any message.
                    _syncState.update {
                        it.copy(
                            isSyncing = false,
                            isServerConnected = true,
                            message = if (silent) null else currentStrings.contentUpdated,
                            error = null,
                        )
                    }
                }
                is ApiResult.Error -> {
                    // Network and timeout failures mark the server as not connected; any other
                    // error still counts as connected, so cached content stays usable.
                    _syncState.update {
                        // A silent failure shows no error, and message is left as it was in both
                        // modes.
                        it.copy(
                            isSyncing = false,
                            isServerConnected = result.code != ApiErrorCode.NO_INTERNET &&
                                result.code != ApiErrorCode.TIMEOUT,
                            error = if (silent) null else mapErrorToLocalized(result.code, result.detail),
                        )
                    }
                }
            }
        }
    }

    /**
     * The player is released before the repository clears the session, and the callback runs only
     * after the suspending repository.logout has returned.
     */
    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            stopAndReleasePlayer()
            hasTriggeredInitialSync = false
            _activeLiveChannel.value = null
            repository.logout()
            onLoggedOut()
        }
    }

    /**
     * The playlist drives CH+/CH- and is used only if it contains the channel. For example, a
     * channel missing from the list gets a one-item playlist, which playAdjacentLiveChannel then
     * ignores. The default is read at call time.
     */
    fun playLiveChannel(
        channel: LiveChannel,
        /** Channels of the current list, for CH+/CH- */
        packageChannels: List<LiveChannel> = liveChannels.value,
    ) {
        viewModelScope.launch {
            // Set before the engine is asked to play, so anything observing the active channel
            // switches at once.
            _activeLiveChannel.value = channel
            // Does not block playback: loadChannelEpg launches its own coroutine.
            loadChannelEpg(channel.streamId)
            playerEngine.play(
                PlaybackRequest(
                    contentId = channel.streamId,
                    title = channel.name,
                    subtitle = "",
                    streamUrl = channel.streamUrl,
                    fallbackStreamUrl = repository.buildFallbackLiveUrl(channel),
                    mediaType = MediaType.LIVE,
                    posterUrl = channel.logoUrl,
                    liveChannelPlaylist = if (channel.streamId in packageChannels.map { it.streamId }) packageChannels else listOf(channel),
                ),
            )
        }
    }

    /**
     * A null result leaves any earlier entry in place, so a failed refresh keeps showing the last
     * known EPG.
     */
    fun loadChannelEpg(streamId: String) {
        if (streamId.isBlank()) return
        // add returns false when the id is already present, which drops this call.
        if (!inFlightEpgIds.add(streamId)) return
        viewModelScope.launch {
            try {
                val epg = repository.fetchChannelEpg(streamId)
                if (epg != null) {
                    _epgByStreamId.update { it + (streamId to epg) }
                }
            } finally {
                // In finally, so a thrown fetch or a cancelled coroutine still frees the id;
                // without this, that channel's EPG could never load again.
                inFlightEpgIds.remove(streamId)
            }
        }
    }

    /** CH+ / CH- in the live player, between channels of the same package. */
    fun playAdjacentLiveChannel(next: Boolean) {
        // Works from the engine's active request rather than activeLiveChannel, so it steps within
        // the playlist that the playing request carried.
        val req = playerState.value.activeRequest ?: return
        if (req.mediaType != MediaType.LIVE || req.liveChannelPlaylist.size <= 1) return
        val list = req.liveChannelPlaylist
        val i = list.indexOfFirst { it.streamId == req.contentId }
        if (i < 0) return
        val n = list.size
        // Wraps both ways. With n = 5, next from index 4 gives (4 + 1) % 5 = 0, and previous from
        // index 0 gives (0 - 1 + 5) % 5 = 4.
        val j = if (next) (i + 1) % n else (i - 1 + n) % n
        // Passing the same list keeps it as the playlist for the following step.
        playLiveChannel(list[j], list)
    }

    /**
     * Does the same two steps as prepareExitPlayer. Unlike stopAndReleasePlayer, it leaves the
     * engine unreleased.
     */
    fun clearActiveLiveChannel() {
        _activeLiveChannel.value = null
        // The engine has no surface of its own; the player view keeps or drops it.
        playerEngine.stopActiveStreamOnly()
    }

    /** Stops the active stream before leaving the video screen. */
    fun prepareExitPlayer() {
        _activeLiveChannel.value = null
        playerEngine.stopActiveStreamOnly()
    }

    /**
     * Saved progress is worth resuming when it lies past the first 5 s (the shortest position the
     * repository stores) and, when the length is known, before its last 5 %: a watched-through
     * item starts over.
     */
    private fun shouldResumeAfterDurationCheck(positionMs: Long, durationMs: Long): Boolean =
        positionMs >= 5_000L && (durationMs <= 0L || positionMs < durationMs / 100 * 95)

    /**
     * Resumes only when asked and when the saved progress passes shouldResumeAfterDurationCheck.
     * For example, 3,000,000 ms saved of 6,000,000 resumes, since 3,000,000 < 6,000,000 / 100 * 95
     * = 5,700,000, while 5,800,000 saved starts at 0.
     */
    fun playMovie(movie: VodMovie, resume: Boolean) {
        viewModelScope.launch {
            val progress = if (resume) repository.getWatchProgress(movie.streamId, MediaType.MOVIE) else null
            if (progress != null && shouldResumeAfterDurationCheck(progress.positionMs, progress.durationMs)) {
                playerEngine.play(
                    PlaybackRequest(
                        contentId = movie.streamId,
                        title = movie.name,
                        subtitle = movie.year,
                        streamUrl = movie.streamUrl,
                        mediaType = MediaType.MOVIE,
                        posterUrl = movie.posterUrl,
                        startPositionMs = progress.positionMs,
                    ),
                )
            } else {
                // Both branches build the same request and differ only in startPositionMs.
                playerEngine.play(
                    PlaybackRequest(
                        contentId = movie.streamId,
                        title = movie.name,
                        subtitle = movie.year,
                        streamUrl = movie.streamUrl,
                        mediaType = MediaType.MOVIE,
                        posterUrl = movie.posterUrl,
                        startPositionMs = 0L,
                    ),
                )
            }
        }
    }

    /**
     * Progress is looked up by series id and reused only when its episodeId matches the chosen
     * episode. Picking another episode of the same series starts at 0.
     */
    fun playEpisode(
        series: SeriesItem,
        episode: EpisodeItem,
        seasonEpisodes: List<EpisodeItem>,
        resume: Boolean,
    ) {
        viewModelScope.launch {
            val progress = if (resume) {
                repository.getWatchProgress(series.seriesId, MediaType.SERIES)
            } else {
                null
            }
            val canResume = progress != null &&
                shouldResumeAfterDurationCheck(progress.positionMs, progress.durationMs) &&
                progress.episodeId == episode.episodeId
            // contentId is the episode id, and seriesId carries the series. A blank thumbnail
            // falls back to the series cover, and the season list becomes the playlist that
            // playAdjacentEpisode walks.
            playerEngine.play(
                PlaybackRequest(
                    contentId = episode.episodeId,
                    title = series.name,
                    subtitle = "S${episode.seasonNumber} E${episode.episodeNumber} • ${episode.title}",
                    streamUrl = episode.streamUrl,
                    mediaType = MediaType.SERIES,
                    posterUrl = episode.thumbnailUrl.ifBlank { series.coverUrl },
                    seriesId = series.seriesId,
                    seasonNumber = episode.seasonNumber,
                    episodeNumber = episode.episodeNumber,
                    episodeId = episode.episodeId,
                    startPositionMs = if (canResume) progress?.positionMs ?: 0L else 0L,
                    episodePlaylist = seasonEpisodes,
                ),
            )
        }
    }

    /**
     * Unlike live channels it does not wrap: next from the last episode or previous from the first
     * does nothing, because getOrNull returns null.
     */
    fun playAdjacentEpisode(next: Boolean) {
        val req = playerState.value.activeRequest ?: return
        if (req.mediaType != MediaType.SERIES || req.episodePlaylist.isEmpty()) return
        val list = req.episodePlaylist
        val idx = list.indexOfFirst { it.episodeId == req.episodeId }.takeIf { it >= 0 } ?: return
        val target = if (next) list.getOrNull(idx + 1) else list.getOrNull(idx - 1)
        target ?: return
        // Copies the active request, so the title, poster, series id and playlist carry over and
        // only the episode fields change. It starts at 0 without looking up saved progress.
        playerEngine.play(
            req.copy(
                contentId = target.episodeId,
                subtitle = "S${target.seasonNumber} E${target.episodeNumber} • ${target.title}",
                streamUrl = target.streamUrl,
                startPositionMs = 0L,
                seasonNumber = target.seasonNumber,
                episodeNumber = target.episodeNumber,
                episodeId = target.episodeId,
            ),
        )
    }

    fun clearDownloadPlaybackError() {
        _downloadPlaybackError.value = null
    }

    /**
     * Returns false without navigating when the file check fails, leaving a localized error in
     * downloadPlaybackError. Otherwise it plays from the start and navigates.
     */
    fun playDownloadedItem(item: DownloadItem, onNavigateToPlayer: () -> Unit): Boolean {
        if (!MediaDownloadManager.isLocalFilePlayable(item.localFilePath)) {
            _downloadPlaybackError.value = currentStrings.errLocalFileMissing
            return false
        }
        _downloadPlaybackError.value = null
        val localUri = Uri.fromFile(File(item.localFilePath)).toString()
        playerEngine.play(
            PlaybackRequest(
                contentId = item.contentId,
                title = item.title,
                subtitle = item.subtitle,
                streamUrl = localUri,
                mediaType = item.mediaType,
                posterUrl = item.posterUrl,
                startPositionMs = 0L,
            ),
        )
        onNavigateToPlayer()
        return true
    }

    fun resumeWatchProgress(progress: WatchProgress, onNavigateToPlayer: () -> Unit) {
        // A blank stored URL makes this a silent no-op, and the navigation callback is not called.
        if (progress.streamUrl.isBlank()) return
        // For series, the saved contentId is passed on as seriesId, and the episode id, when not
        // blank, becomes contentId. For other types contentId stays as saved and seriesId is
        // blank. No episode playlist is set here.
        playerEngine.play(
            PlaybackRequest(
                contentId = progress.episodeId.ifBlank { progress.contentId },
                title = progress.title,
                subtitle = progress.episodeTitle,
                streamUrl = progress.streamUrl,
                mediaType = progress.mediaType,
                posterUrl = progress.posterUrl,
                startPositionMs = progress.positionMs,
                seriesId = if (progress.mediaType == MediaType.SERIES) progress.contentId else "",
                seasonNumber = progress.seasonNumber,
                episodeNumber = progress.episodeNumber,
                episodeId = progress.episodeId,
            ),
        )
        onNavigateToPlayer()
    }

    fun removeWatchProgress(contentId: String, mediaType: MediaType) {
        viewModelScope.launch {
            repository.removeWatchProgress(contentId, mediaType)
        }
    }

    /**
     * Also called by logout before the session is cleared; onCleared releases the engine the same
     * way.
     */
    fun stopAndReleasePlayer() {
        _activeLiveChannel.value = null
        playerEngine.release()
    }

    /**
     * The loop started by startLiveEpgRefresher. It is kept so a new start or stopLiveEpgRefresher
     * can cancel it.
     */
    private var liveEpgRefresher: Job? = null

    /**
     * Keeps the now/next EPG of the playing live channel current while the player shows it; the
     * repository's short cache decides when the server is asked again.
     */
    fun startLiveEpgRefresher(streamId: String) {
        // Cancels any earlier loop first, so only one channel is refreshed at a time.
        liveEpgRefresher?.cancel()
        liveEpgRefresher = viewModelScope.launch {
            while (true) {
                // Runs every 60 s. If the previous fetch for this id is still running,
                // loadChannelEpg drops the call.
                loadChannelEpg(streamId)
                delay(60_000L)
            }
        }
    }

    fun stopLiveEpgRefresher() {
        liveEpgRefresher?.cancel()
        liveEpgRefresher = null
    }

    /** True only while playback is paused because the app left the screen, so only that pause is undone. */
    private var pausedInBackground = false

    /** The app left the screen (or its picture-in-picture window closed): pause what plays. */
    fun onPlayerBackground() {
        // Pauses and sets the flag only if something is playing, so a pause made by the user is
        // not undone later by onPlayerForeground.
        if (playerState.value.isPlaying) {
            playerEngine.pause()
            pausedInBackground = true
        }
    }

    /** The app is on screen again (or in a picture-in-picture window): resume what [onPlayerBackground] paused. */
    fun onPlayerForeground() {
        if (!pausedInBackground) return
        pausedInBackground = false
        // Resumes through the player instance itself, and the call is skipped when the engine has
        // no instance.
        playerEngine.playerInstance?.play()
    }

    fun onPipEntered() = onPlayerForeground()

    fun onPipExited() = onPlayerBackground()

    fun selectSubtitleTrack(option: TrackOption) {
        playerEngine.selectSubtitleTrack(option)
    }

    /**
     * These download calls go straight to the repository without a coroutine, so they run on the
     * caller's thread.
     */
    fun downloadMovie(movie: VodMovie) {
        repository.startMovieDownload(movie)
    }

    fun downloadEpisode(series: SeriesItem, episode: EpisodeItem) {
        repository.startEpisodeDownload(series, episode)
    }

    fun pauseDownload(downloadId: String) {
        repository.pauseDownload(downloadId)
    }

    fun resumeDownload(downloadId: String) {
        repository.resumeDownload(downloadId)
    }

    fun deleteDownload(downloadId: String) {
        repository.deleteDownload(downloadId)
    }

    /**
     * The loading state already carries the tapped movie, and an error keeps it as data. Either
     * way the screen has basic fields while waiting or next to the error.
     */
    fun loadMovieDetails(movie: VodMovie) {
        viewModelScope.launch {
            _movieDetailState.value = DetailUiState(isLoading = true, data = MovieDetails(movie = movie))
            when (val result = repository.getMovieDetails(movie)) {
                is ApiResult.Success -> _movieDetailState.value = DetailUiState(isLoading = false, data = result.data)
                is ApiResult.Error -> _movieDetailState.value = DetailUiState(isLoading = false, data = MovieDetails(movie = movie), error = mapErrorToLocalized(result.code, result.detail))
            }
        }
    }

    /**
     * Follows the same pattern as loadMovieDetails. Overlapping loads are not cancelled, so the
     * last one to finish fills the state even if another series was opened since.
     */
    fun loadSeriesDetails(series: SeriesItem) {
        viewModelScope.launch {
            _seriesDetailState.value = DetailUiState(isLoading = true, data = SeriesDetails(series = series))
            when (val result = repository.getSeriesDetails(series)) {
                is ApiResult.Success -> _seriesDetailState.value = DetailUiState(isLoading = false, data = result.data)
                is ApiResult.Error -> _seriesDetailState.value = DetailUiState(isLoading = false, data = SeriesDetails(series = series), error = mapErrorToLocalized(result.code, result.detail))
            }
        }
    }

    /**
     * The repository decides whether this adds or removes. Live favourites store the stream URL as
     * extraUrl.
     */
    fun toggleLiveFavorite(channel: LiveChannel) {
        viewModelScope.launch {
            repository.toggleFavorite(
                contentId = channel.streamId,
                mediaType = MediaType.LIVE,
                title = channel.name,
                posterUrl = channel.logoUrl,
                categoryId = channel.categoryId,
                extraUrl = channel.streamUrl,
            )
        }
    }

    /**
     * Movie favourites also store the stream URL and the container extension; series favourites
     * below store neither.
     */
    fun toggleMovieFavorite(movie: VodMovie) {
        viewModelScope.launch {
            repository.toggleFavorite(
                contentId = movie.streamId,
                mediaType = MediaType.MOVIE,
                title = movie.name,
                posterUrl = movie.posterUrl,
                categoryId = movie.categoryId,
                extraUrl = movie.streamUrl,
                containerExtension = movie.containerExtension,
            )
        }
    }

    fun toggleSeriesFavorite(series: SeriesItem) {
        viewModelScope.launch {
            repository.toggleFavorite(
                contentId = series.seriesId,
                mediaType = MediaType.SERIES,
                title = series.name,
                posterUrl = series.coverUrl,
                categoryId = series.categoryId,
            )
        }
    }

    fun removeFavorite(contentId: String, mediaType: MediaType) {
        viewModelScope.launch {
            repository.removeFavorite(contentId, mediaType)
        }
    }

    /**
     * The day defaults to the one already selected, read at call time. An error keeps the previous
     * fixtures, so the old list stays visible under the message.
     */
    fun loadMatches(dayOffset: Int = _matchState.value.selectedDayOffset, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            _matchState.update { it.copy(selectedDayOffset = dayOffset, isLoading = true, errorMessage = null) }
            when (val result = repository.fetchMatches(dayOffset, forceRefresh)) {
                is ApiResult.Success -> _matchState.update {
                    it.copy(isLoading = false, matches = result.data, errorMessage = null)
                }
                is ApiResult.Error -> _matchState.update {
                    it.copy(isLoading = false, errorMessage = mapErrorToLocalized(result.code, result.detail))
                }
            }
        }
    }

    /**
     * Only the filter changes; fixtures are not fetched again.
     */
    fun selectMatchLeague(leagueId: String?) {
        _matchState.update { it.copy(selectedLeagueId = leagueId) }
    }

    fun fetchMatchBroadcasters(match: MatchFixture) {
        // Skips the network when TowerSdFilter already finds labels for this fixture.
        if (TowerSdFilter.arabBroadcasterLabelsFor(match).isNotEmpty()) return

        viewModelScope.launch {
            val labels = repository.fetchMatchBroadcasters(match.id)
            if (labels.isEmpty()) return@launch

            // Merges into the fixture with the same id in the current list. If that list has been
            // reloaded for another day and lacks the id, nothing changes. distinct keeps each
            // label once, e.g. [A, B] + [B, C] gives [A, B, C].
            _matchState.update { state ->
                val updated = state.matches.map { existing ->
                    if (existing.id != match.id) {
                        existing
                    } else {
                        val merged = (existing.broadcastChannels + labels).distinct()
                        existing.copy(broadcastChannels = merged)
                    }
                }
                state.copy(matches = updated)
            }
        }
    }

    /**
     * Each setter only writes the preference. The change reaches screens and the engine through
     * settingsFlow, which init forwards to applySettings.
     */
    fun setLanguage(language: AppLanguage) = viewModelScope.launch { repository.setLanguage(language) }
    fun setDarkMode(enabled: Boolean) = viewModelScope.launch { repository.setDarkMode(enabled) }
    fun setAccentColor(color: AppAccentColor) = viewModelScope.launch { repository.setAccentColor(color) }
    fun setThemeStyle(style: AppThemeStyle) = viewModelScope.launch { repository.setThemeStyle(style) }
    fun applyThemePreset(preset: ThemePreset) = viewModelScope.launch { repository.applyThemePreset(preset) }

    /**
     * Only Xtream API sessions are resynced after the change, with a forced, silent refresh; other
     * sessions just store the format.
     */
    fun setLiveStreamFormat(format: LiveStreamFormat) = viewModelScope.launch {
        repository.setLiveStreamFormat(format)
        if (session.value.connectionMode == ConnectionMode.XTREAM_API) {
            syncCatalog(forceRefresh = true, silent = true)
        }
    }

    fun setBufferProfile(profile: BufferProfile) = viewModelScope.launch {
        repository.setBufferProfile(profile)
    }

    fun setAutoReconnect(enabled: Boolean) = viewModelScope.launch {
        repository.setAutoReconnect(enabled)
    }

    fun setAspectMode(mode: VideoAspectMode) = viewModelScope.launch {
        repository.setAspectMode(mode)
    }

    fun setDefaultFullscreenPlayer(enabled: Boolean) = viewModelScope.launch {
        repository.setDefaultFullscreenPlayer(enabled)
    }

    fun setRememberCredentials(enabled: Boolean) = viewModelScope.launch { repository.setRememberCredentials(enabled) }

    fun setSubtitleFontSize(size: SubtitleFontSize) = viewModelScope.launch {
        repository.setSubtitleFontSize(size)
    }

    fun setSubtitleColor(color: SubtitleColor) = viewModelScope.launch {
        repository.setSubtitleColor(color)
    }

    fun setSubtitleBackground(background: SubtitleBackground) = viewModelScope.launch {
        repository.setSubtitleBackground(background)
    }

    fun setSubtitleFontFamily(fontFamily: SubtitleFontFamily) = viewModelScope.launch {
        repository.setSubtitleFontFamily(fontFamily)
    }

    fun toggleTowerSdMode() {
        setTowerSdMode(!_isTowerSdMode.value)
    }

    /**
     * The flag is set before the engine is told, so the settings collector in init sees the new
     * value on its next emission.
     */
    fun setTowerSdMode(enabled: Boolean) {
        _isTowerSdMode.value = enabled
        playerEngine.setTowerSdMode(enabled)
    }

    /** Adds or cancels a match reminder. */
    fun toggleMatchReminder(match: MatchFixture): Boolean {
        // Returns the new reminded state: false after cancelling, or whether scheduling worked.
        // The lookup uses remindedMatchIds, which is shared eagerly so its value is current.
        return if (match.id in remindedMatchIds.value) {
            // The scheduled reminder is cancelled at once, and the stored flag is cleared
            // afterwards in a coroutine.
            matchReminderManager.cancelReminder(match.id)
            viewModelScope.launch {
                repository.setMatchReminderEnabled(match.id, enabled = false)
            }
            false
        } else {
            val scheduled = matchReminderManager.scheduleReminder(
                match,
                notificationTitle = currentStrings.matchReminderNotificationTitle,
                notificationBody = currentStrings.matchReminderNotificationBody,
            )
            // When scheduling fails nothing is stored, so the match stays without a reminder.
            if (scheduled) {
                viewModelScope.launch {
                    repository.setMatchReminderEnabled(match.id, enabled = true)
                }
            }
            scheduled
        }
    }

    fun runSpeedTest() {
        // Cancels any earlier run first, so only one test writes the state.
        speedTestJob?.cancel()
        speedTestJob = viewModelScope.launch {
            // Starts at 0.05 so the bar shows movement before the first progress report. The
            // provider label is fixed text until the measurement returns its own.
            _speedTestState.value = SpeedTestUiState(isRunning = true, progress = 0.05f, providerLabel = "Cloudflare CDN")
            speedTestClient.measureDownloadSpeed(
                onProgress = { ratio, mbps, ping ->
                    _speedTestState.update {
                        // A null mbps or ping in a progress report keeps the last value shown.
                        it.copy(
                            isRunning = true,
                            progress = ratio,
                            measuredMbps = mbps ?: it.measuredMbps,
                            pingMs = ping ?: it.pingMs,
                        )
                    }
                },
            ).onSuccess { measurement ->
                _speedTestState.value = SpeedTestUiState(
                    isRunning = false,
                    progress = 1f,
                    measuredMbps = measurement.mbps,
                    pingMs = measurement.pingMs,
                    recommendedTier = measurement.recommendedTier,
                    providerLabel = measurement.providerLabel,
                )
            }.onFailure {
                // On failure the progress and provider are reset, and only the localized message
                // remains.
                _speedTestState.value = SpeedTestUiState(
                    isRunning = false,
                    progress = 0f,
                    errorMessage = currentStrings.speedTestFailed,
                    providerLabel = "",
                )
            }
        }
    }

    fun clearSpeedTestResult() {
        speedTestJob?.cancel()
        _speedTestState.value = SpeedTestUiState()
    }

    /**
     * Does nothing until a test has produced a tier. TOWER_SD turns the mode on with
     * HIGH_STABILITY buffering, and FIBER_OPTIC turns it off with BALANCED.
     */
    fun applySpeedTestRecommendation() {
        val tier = _speedTestState.value.recommendedTier ?: return
        when (tier) {
            SpeedTestTier.TOWER_SD -> {
                setTowerSdMode(true)
                setBufferProfile(BufferProfile.HIGH_STABILITY)
            }
            SpeedTestTier.FIBER_OPTIC -> {
                setTowerSdMode(false)
                setBufferProfile(BufferProfile.BALANCED)
            }
        }
        // Set at once, although setBufferProfile writes the preference in its own coroutine that
        // may not have finished yet.
        _speedTestState.update { it.copy(appliedRecommendation = true) }
    }

    fun downloadAndInstallUpdate() {
        val config = _remoteConfig.value ?: return
        val apkUrl = config.apkUrl
        // Returns early when the APK URL is blank or a download is already running, so a second
        // tap during a download is ignored.
        if (apkUrl.isBlank() || _updateState.value.isDownloading) return

        viewModelScope.launch {
            // Resets progress, error and the permission flag before downloading, so an earlier
            // failed attempt leaves no trace.
            _updateState.update { it.copy(isDownloading = true, downloadProgress = 0f, errorMessage = null, needsUnknownSourcesPermission = false) }
            val result = appUpdateManager.downloadAndLaunchInstaller(apkUrl) { progress ->
                _updateState.update { it.copy(downloadProgress = progress) }
            }
            when (result) {
                ApkInstallResult.InstallerLaunched -> {
                    _updateState.update { it.copy(isDownloading = false, downloadProgress = 1f) }
                }
                // The installer was not opened. The flag stays set until the next call to this
                // method resets it.
                ApkInstallResult.NeedsInstallPermission -> {
                    _updateState.update {
                        it.copy(isDownloading = false, needsUnknownSourcesPermission = true)
                    }
                }
                is ApkInstallResult.Failed -> {
                    // The failure message is shown as given, without mapping it to localized
                    // strings.
                    _updateState.update { it.copy(isDownloading = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * A forced update can't be dismissed, while a missing config allows dismissal.
     */
    fun dismissUpdateDialog() {
        val config = _remoteConfig.value
        if (config?.forceUpdate == true) return
        _updateState.update { it.copy(isDismissed = true) }
    }

    fun dismissAnnouncement() {
        _announcementDismissed.value = true
    }

    /**
     * The when covers every ApiErrorCode without an else, so adding a code to ApiErrorCode stops
     * compilation here until it is mapped.
     */
    private fun mapErrorToLocalized(code: ApiErrorCode, fallback: String): String {
        val s = currentStrings
        val base = when (code) {
            ApiErrorCode.NO_INTERNET -> s.errNoInternet
            ApiErrorCode.TIMEOUT -> s.errTimeout
            ApiErrorCode.INVALID_URL -> s.errInvalidUrl
            ApiErrorCode.ENDPOINT_NOT_FOUND -> s.errEndpointNotFound
            ApiErrorCode.INVALID_CREDENTIALS -> s.errInvalidCredentials
            ApiErrorCode.SUBSCRIPTION_EXPIRED -> s.errSubscriptionExpired
            ApiErrorCode.ACCOUNT_DISABLED -> s.errAccountDisabled
            ApiErrorCode.INVALID_PLAYLIST -> s.errInvalidPlaylist
            ApiErrorCode.SERVER_ERROR -> s.errServerError
        }
        // Appends the technical detail, except for invalid credentials
        if (fallback.isNotBlank() && code != ApiErrorCode.INVALID_CREDENTIALS) {
            // For example, TIMEOUT with the detail "read timed out" gives the timeout text, a line
            // break, then "(read timed out)".
            return "$base\n($fallback)"
        }
        return base
    }

    /**
     * Releases the engine. The framework cancels viewModelScope, which also ends the sync loop,
     * the EPG refresher and any speed test.
     */
    override fun onCleared() {
        playerEngine.release()
        super.onCleared()
    }
}
