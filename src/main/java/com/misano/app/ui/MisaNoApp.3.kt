package com.misano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.ChannelEpgInfo
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.player.PlayerUiState
import com.misano.app.ui.screens.LiveTvScreen
import com.misano.app.ui.screens.MoviesScreen
import com.misano.app.ui.screens.MovieDetailScreen
import com.misano.app.viewmodel.DetailUiState
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * Closing the fullscreen player clears the active channel before popping, so the screen below is
 * not left holding it.
 */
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
    val cats by liveCategories
    val channels by liveChannels
    val favs by favoriteKeys
    val active by activeLiveChannel
    val pState by playerState
    val engine = viewModel.playerEngine
    // Settings and the SD flag are read through .value during composition, so a change to them
    // still recomposes this destination.
    val defaultFs = settings.value.defaultFullscreenPlayer
    val aspectMode = settings.value.aspectMode
    val isSdTower = isTowerSdMode.value
    val epgMap by epgByStreamId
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
        onStopPlayback = { viewModel.stopPlayback() },
        onCloseFullscreenPlayer = {
            viewModel.clearActiveLiveChannel()
            navController.popBackStack()
        },
        onPlayChannel = { channel, packageChannels -> viewModel.playLiveChannel(channel, packageChannels) },
        onClearError = { viewModel.clearActiveLiveChannel() },
        onOpenPlayer = { navController.navigate("player") },
        onToggleFav = viewModel::toggleFavorite,
        onSyncCatalog = { viewModel.syncCatalog(true, false) },
        epgByStreamId = epgMap,
        fetchSingleEpg = { streamId -> viewModel.fetchSingleEpg(streamId) },
    )
}

/**
 * On click, details are requested before navigating so the detail screen finds the load already
 * started for the chosen movie.
 */
@Composable
private fun AnimatedContentScope.moviesDestination(
    navController: NavHostController,
    viewModel: MisaNoViewModel,
    vodCategories: State<List<CategoryItem>>,
    movies: State<List<VodMovie>>,
    favoriteKeys: State<Set<String>>,
    watchProgressList: State<List<WatchProgress>>,
) {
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
    // data is null until details load; then the key, progress and download lookups below all stay
    // null.
    val selectedMovie = movieDetail.data?.movie
    // Favorite keys have the form "<mediaTypeId>:<streamId>"
    val favKey = selectedMovie?.let { "${MediaType.MOVIE.id}:${it.streamId}" }
    // With no movie loaded there is no key, so the screen shows not-favorite.
    val isFav = favKey?.let { favs.contains(it) } ?: false
    // Matches on media type as well as content id, so a progress entry of another media type with
    // the same id is never picked.
    val progressItem = selectedMovie?.let { movie ->
        progress.firstOrNull { it.mediaType == MediaType.MOVIE && it.contentId == movie.streamId }
    }
    // Download entries are matched by the id "movie_<streamId>", so streamId 42 looks up
    // "movie_42"; a different id scheme elsewhere would leave this null.
    val downloadItem = selectedMovie?.let { movie ->
        downloads.firstOrNull { it.downloadId == "movie_${movie.streamId}" }
    }
    // Playback is started before navigating to the player.
    MovieDetailScreen(
        state = movieDetail,
        isFavorite = isFav,
        watchProgress = progressItem,
        downloadItem = downloadItem,
        onBack = { navController.popBackStack() },
        onPlay = { movie, resume -> viewModel.playMovie(movie, resume); navController.navigate("player") },
        onToggleFav = viewModel::toggleFavorite,
        onDownload = viewModel::downloadMovie,
    )
}
