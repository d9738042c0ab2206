package com.misano.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.misano.app.ui.theme.MisaNoTheme
import com.misano.app.viewmodel.MisaNoViewModel

// Entry composable: collects the view model's flows as state, derives the theme and the
// WhatsApp and Telegram links, and hands everything to the themed content.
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
    // still started, so collection continues there.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val startupSessionState by viewModel.startupSessionState.collectAsStateWithLifecycle()
    val session by viewModel.session.collectAsStateWithLifecycle()
    val isTowerSdMode by viewModel.isTowerSdMode.collectAsStateWithLifecycle()
    val loginState by viewModel.loginState.collectAsStateWithLifecycle()
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    val playerState by viewModel.playerState.collectAsStateWithLifecycle()
    val liveCategories by viewModel.liveCategories.collectAsStateWithLifecycle()
    val liveChannels by viewModel.liveChannels.collectAsStateWithLifecycle()
    val remindedMatchIds by viewModel.remindedMatchIds.collectAsStateWithLifecycle()
    val vodCategories by viewModel.vodCategories.collectAsStateWithLifecycle()
    val movies by viewModel.movies.collectAsStateWithLifecycle()
    val seriesCategories by viewModel.seriesCategories.collectAsStateWithLifecycle()
    val seriesList by viewModel.seriesList.collectAsStateWithLifecycle()
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val favoriteKeys by viewModel.favoriteKeys.collectAsStateWithLifecycle()
    val watchProgressList by viewModel.watchProgressList.collectAsStateWithLifecycle()
    val downloadsList by viewModel.downloadsList.collectAsStateWithLifecycle()
    val catalogCounts by viewModel.catalogCounts.collectAsStateWithLifecycle()
    val userCounts by viewModel.userCounts.collectAsStateWithLifecycle()
    val matchState by viewModel.matchState.collectAsStateWithLifecycle()
    val movieDetailState by viewModel.movieDetailState.collectAsStateWithLifecycle()
    val seriesDetailState by viewModel.seriesDetailState.collectAsStateWithLifecycle()
    val activeLiveChannel by viewModel.activeLiveChannel.collectAsStateWithLifecycle()
    val epgByStreamId by viewModel.epgByStreamId.collectAsStateWithLifecycle()
    val remoteConfig by viewModel.remoteConfig.collectAsStateWithLifecycle()
    val updateState by viewModel.updateState.collectAsStateWithLifecycle()
    val announcementDismissed by viewModel.announcementDismissed.collectAsStateWithLifecycle()
    val speedTestState by viewModel.speedTestState.collectAsStateWithLifecycle()
    val downloadPlaybackError by viewModel.downloadPlaybackError.collectAsStateWithLifecycle()
    // rememberUpdatedState lets the observer, registered once per lifecycle owner, read the latest
    // picture-in-picture flag. A plain capture would freeze the value from the first composition.
    val currentInPip by rememberUpdatedState(isInPictureInPictureMode)
    // Remote links fall back to the built-in defaults when missing or blank.
    val whatsappUrl = remoteConfig?.whatsappUrl?.takeIf { it.isNotBlank() } ?: "https://support.example/whatsapp"
    // Whitespace-only values count as blank, so " " also falls back to the default link.
    val telegramUrl = remoteConfig?.telegramUrl?.takeIf { it.isNotBlank() } ?: "https://support.example/telegram"
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed first. Without this, foreground and background calls would be duplicated.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when {
                // With no branch for ON_RESUME while in picture-in-picture, the player state is
                // left untouched at that point.
                !currentInPip && event == Lifecycle.Event.ON_RESUME -> {
                    viewModel.onPlayerForeground()
                }
                !currentInPip && event == Lifecycle.Event.ON_PAUSE -> {
                    viewModel.onPlayerBackground()
                }
                // Android pauses the activity when it enters picture-in-picture while the video
                // stays visible. Such a pause is therefore routed to onPipEntered rather than
                // treated as going to the background.
                currentInPip && event == Lifecycle.Event.ON_PAUSE -> {
                    viewModel.onPipEntered()
                }
            }
        }
        // A newly added observer receives catch-up events up to the current state. If the screen
        // is already resumed, onPlayerForeground runs immediately on registration.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removal on dispose stops callbacks into the view model after this composable leaves the
        // tree.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Theme inputs come from settings, so a saved change to dark mode, accent, style or language
    // re-themes the whole tree on the next settings emission.
    MisaNoTheme(
        isDarkMode = settings.isDarkMode,
        accentColor = settings.accentColor,
        themeStyle = settings.themeStyle,
        language = settings.language,
    ) {
        // Hands plain values and callbacks to the overload without a view model. Flows are
        // collected above, and actions are forwarded as method references so that overload never
        // touches the view model. onPipExited goes to the view model, while entering
        // picture-in-picture goes to the caller's onEnterPip.
        MisaNoApp(
            session = session,
            startupSessionState = startupSessionState,
            loginState = loginState,
            syncState = syncState,
            updateState = updateState,
            settings = settings,
            liveCategories = liveCategories,
            liveChannels = liveChannels,
            vodCategories = vodCategories,
            movies = movies,
            seriesCategories = seriesCategories,
            seriesList = seriesList,
            playerState = playerState,
            isTowerSdMode = isTowerSdMode,
            favorites = favorites,
            favoriteKeys = favoriteKeys,
            watchProgressList = watchProgressList,
            downloadsList = downloadsList,
            matchState = matchState,
            remindedMatchIds = remindedMatchIds,
            activeLiveChannel = activeLiveChannel,
            epgByStreamId = epgByStreamId,
            catalogCounts = catalogCounts,
            userCounts = userCounts,
            remoteConfig = remoteConfig,
            announcementDismissed = announcementDismissed,
            movieDetailState = movieDetailState,
            seriesDetailState = seriesDetailState,
            speedTestState = speedTestState,
            downloadPlaybackError = downloadPlaybackError,
            isTvDevice = isTvDevice,
            isInPictureInPictureMode = isInPictureInPictureMode,
            onEnterPip = onEnterPip,
            telegramUrl = telegramUrl,
            whatsappUrl = whatsappUrl,
            pendingMatchScheduleOpen = pendingMatchScheduleOpen,
            onConsumedMatchScheduleOpen = onConsumedMatchScheduleOpen,
            onPipEligibilityChanged = onPipEligibilityChanged,
            onPipExited = viewModel::onPipExited,
            onSubmitCredentials = viewModel::submitCredentials,
            onSubmitGlobalCode = viewModel::submitGlobalCode,
            onChooseLoginModeFree = viewModel::chooseFreeLoginMode,
            onStartFreeTrial = viewModel::startFreeTrial,
            onDismissAnnouncement = viewModel::dismissAnnouncement,
            onDisconnect = viewModel::disconnect,
            onSync = { viewModel.sync() },
            onRetryLoadRemote = { viewModel.reloadRemote() },
            onRetryLive = viewModel::retryLoadLive,
            onRetryVod = viewModel::retryLoadVod,
            onRetrySeries = viewModel::retryLoadSeries,
            onCheckUpdate = viewModel::checkForAppUpdate,
            onLoadCatchupUrl = viewModel::loadCatchupStreamUrl,
            onPickLivePlaylist = viewModel::setPendingLivePlaylist,
            onClearPickedLivePlaylist = viewModel::clearPendingLivePlaylist,
            onSaveSettings = viewModel::saveSettings,
            onSaveUserName = viewModel::saveUserName,
            onResetWelcomeOnboarding = viewModel::resetWelcomeOnboarding,
            onRefetchSession = viewModel::refetchSession,
            onSavePreferredReceiver = viewModel::savePreferredReceiver,
            onSelectCategory = viewModel::selectCategory,
            onSelectLiveCategory = viewModel::selectLiveCategory,
            onToggleFavorite = viewModel::toggleFavorite,
            onPlay = viewModel::play,
            onResetBuffering = viewModel::resetBuffering,
            onExitPiP = viewModel::closePlayer,
            onSavePlaybackPosition = { durationMs -> viewModel.savePlaybackPosition(durationMs) },
            onStartAutoBackupNow = viewModel::startRuntimeAutoBackupNow,
            onTogglePlayPause = viewModel::togglePlayPause,
            onSeekTo = viewModel::seekTo,
            onSeekBy = viewModel::seekBy,
            onToggleFullscreen = viewModel::toggleFullscreen,
            onToggleAudioReceiver = viewModel::toggleAudioReceiver,
            onSetPlaybackSpeed = viewModel::setPlaybackSpeed,
            onToggleTowerSdMode = viewModel::toggleTowerSdMode,
            onToggleKidsMode = viewModel::toggleKidsMode,
            onSelectAudioTrack = viewModel::selectAudioTrack,
            onSelectVideoQuality = viewModel::selectVideoQuality,
            onOpenMovieDetail = viewModel::openMovieDetail,
            onCloseMovieDetail = viewModel::closeMovieDetail,
            onOpenSeriesDetail = viewModel::openSeriesDetail,
            onCloseSeriesDetail = viewModel::closeSeriesDetail,
            onPlaySeriesEpisode = viewModel::playSeriesEpisode,
            onToggleReminder = viewModel::toggleReminder,
            onDownloadMovie = viewModel::downloadMovie,
            onDownloadSeriesEpisode = viewModel::downloadSeriesEpisode,
            onDeleteDownload = viewModel::deleteDownload,
            onPlayDownloaded = viewModel::playDownloaded,
            onRetryPlayback = viewModel::retryLastPlayback,
            onClearPlaybackError = viewModel::clearPlaybackError,
            onPlayNextEpisode = viewModel::playNextEpisode,
            onPlayPreviousEpisode = viewModel::playPreviousEpisode,
            onUpdateMetadata = viewModel::updateMetadata,
            onLoadDnsFix = viewModel::loadDnsFixContent,
            onSearchGlobal = viewModel::searchGlobal,
            onStartSpeedTest = viewModel::startSpeedTest,
            onStopSpeedTest = viewModel::stopSpeedTest,
            onExportEncryptedBackupClick = viewModel::exportEncryptedBackup,
            onImportEncryptedBackupClick = viewModel::importEncryptedBackup,
            onSaveBackupPassword = viewModel::saveBackupPassword,
            onReorderPlaylists = viewModel::reorderPlaylists,
            onAddPlaylist = viewModel::addPlaylist,
            onSwitchPlaylist = viewModel::switchPlaylist,
            onDeletePlaylist = viewModel::deletePlaylist,
            onUpdatePlaylistName = viewModel::updatePlaylistName,
            onWebDavSave = viewModel::saveWebDavSettings,
            onWebDavTest = viewModel::testWebDavConnection,
            onWebDavSync = viewModel::syncWithWebDav,
            onWebDavRestore = viewModel::restoreFromWebDav,
            onDownloadUpdate = viewModel::downloadAndInstallUpdate,
        )
    }
}
