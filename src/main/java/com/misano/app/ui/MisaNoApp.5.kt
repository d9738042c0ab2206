package com.misano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.VodMovie
import com.misano.app.player.PlayerUiState
import com.misano.app.ui.screens.VideoPlayerScreen
import com.misano.app.viewmodel.MisaNoViewModel

// Logs out and returns to the login screen, clearing the whole back stack.
private fun logoutToLogin(viewModel: MisaNoViewModel, navController: NavHostController) {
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
    // Null unless the active request is live content.
    val liveChannelId = playerState.value.activeRequest?.takeIf { 
        it.mediaType == MediaType.LIVE 
    }?.contentId
    // Keyed on the channel id, so the refresher restarts on every channel change and stops when
    // playback is not live or nothing is playing.
    LaunchedEffect(liveChannelId) {
        if (liveChannelId != null) viewModel.startLiveEpgRefresher(liveChannelId)
        else viewModel.stopLiveEpgRefresher()
    }
    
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
    when (MediaType.fromId(fav.mediaType)) {
        MediaType.LIVE -> {
            // A favorite whose channel is not in the loaded list is still playable, rebuilt from
            // the fields saved in the favorite.
            val channel = liveChannels.firstOrNull { it.streamId == fav.contentId }
                ?: LiveChannel(fav.contentId, fav.title, fav.categoryId, fav.posterUrl, fav.extraUrl)
            // If no loaded channel shares this category, the list holds just this channel, so the
            // player always gets a list that contains the channel it plays.
            val pack = liveChannels.filter { it.categoryId == channel.categoryId }.ifEmpty { listOf(channel) }
            viewModel.playLiveChannel(channel, pack)
            navigate("player")
        }
        MediaType.MOVIE -> { 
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
            viewModel.loadSeriesDetails(
                seriesList.firstOrNull { it.seriesId == fav.contentId } ?: SeriesItem(
                    fav.contentId, fav.title, fav.categoryId, fav.posterUrl
                )
            )
            navigate("series_detail") 
        }
    }
}
