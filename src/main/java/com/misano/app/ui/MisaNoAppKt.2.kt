package com.misano.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.AppUpdateUiState
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.RemoteAppConfig
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.SpeedTestUiState
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.player.PlayerUiState
import com.misano.app.viewmodel.DetailUiState
import com.misano.app.viewmodel.LoginUiState
import com.misano.app.viewmodel.MatchScheduleUiState
import com.misano.app.viewmodel.StartupSessionState
import com.misano.app.viewmodel.SyncUiState
import com.misano.app.viewmodel.MisaNoViewModel

// Helpers that read the current value out of each Compose state holder used by
// the app screen, plus the lifecycle effect that stops playback on ON_STOP
// while the app is not in picture-in-picture mode.

private fun readSettings(settingsDelegate: State<AppSettings>) = settingsDelegate.value
/**
 * When called during composition, each read of State.value is tracked, so the caller recomposes
 * when that value changes.
 */
private fun readStartupSessionState(startupSessionStateDelegate: State<StartupSessionState>) = startupSessionStateDelegate.value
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

/**
 * The three Ints are passed on as given, and their order has to match what the producer of this
 * State emits.
 */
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
private fun readSpeedTestState(speedTestStateDelegate: State<SpeedTestUiState?>) = speedTestStateDelegate.value
private fun readDownloadPlaybackError(downloadPlaybackErrorDelegate: State<String?>) = downloadPlaybackErrorDelegate.value
private fun readIsInPip(currentInPipDelegate: State<Boolean>) = currentInPipDelegate.value

private fun LifecycleOwner.pipLifecycleEffect(
    viewModel: MisaNoViewModel,
    currentInPipDelegate: State<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // The observer holds the State rather than a copied Boolean, so a change in PiP mode needs no
    // new observer and the effect does not have to restart.
    val observer = LifecycleEventObserver { owner, event ->
        handlePipLifecycleEvent(viewModel, currentInPipDelegate, owner, event)
    }

    // Adding the observer replays only upward events up to the current state, so ON_STOP is never
    // sent at registration and the player is not stopped on entry.
    lifecycle.addObserver(observer)
    // Removing the observer when the effect leaves composition keeps a stale observer from
    // stopping the player for an owner that is no longer shown.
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
    // Reading the PiP state here, at event time, gives the latest value. Stopping is skipped while
    // in picture-in-picture because the window stays visible and playback should go on.
    if (event == Lifecycle.Event.ON_STOP && !readIsInPip(currentInPipDelegate)) {
        viewModel.stopAndReleasePlayer()
    }
}
