package com.misano.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.screens.FavoritesScreen
import com.misano.app.ui.screens.FavoritesTab
import com.misano.app.viewmodel.MisaNoViewModel

// Favourites destination opened on the "all" tab.
@Composable
private fun AnimatedContentScope.misaNoAppFavoritesAllDestination(
    it: NavBackStackEntry,
    liveChannels: State<List<LiveChannel>>,
    movies: State<List<VodMovie>>,
    seriesList: State<List<SeriesItem>>,
    favorites: State<List<FavoriteEntity>>,
    watchProgressList: State<List<WatchProgress>>,
    viewModel: MisaNoViewModel,
    navController: NavHostController
) {
    // Delegated locals call State.getValue on every access, so the click lambdas below see the
    // lists as they are when clicked, while reads in the arguments subscribe this destination to
    // recomposition.
    val allLiveChannels by liveChannels
    val allMovies by movies
    val allSeries by seriesList
    val allFavorites by favorites
    val allWatchProgress by watchProgressList
    // Identical to the continue-watching destination except for initialTab, so callback changes
    // belong in both.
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
        onRemoveFromFavorites = viewModel::removeFromFavoritesFromFavorites,
        onResumeProgress = { progress ->
            viewModel.resumeWatchProgress(progress) {
                // The player opens only if resumeWatchProgress calls this callback, and "player"
                // has to match the player destination's route.
                navController.navigate("player")
            }
        },
        onRemoveProgress = viewModel::removeWatchProgress
    )
}

// Favourites destination opened on the "continue watching" tab.
@Composable
private fun AnimatedContentScope.misaNoAppFavoritesContinueDestination(
    it: NavBackStackEntry,
    liveChannels: State<List<LiveChannel>>,
    movies: State<List<VodMovie>>,
    seriesList: State<List<SeriesItem>>,
    favorites: State<List<FavoriteEntity>>,
    watchProgressList: State<List<WatchProgress>>,
    viewModel: MisaNoViewModel,
    navController: NavHostController
) {
    // Lambdas read these delegates when invoked, not when composed.
    val allLiveChannels by liveChannels
    val allMovies by movies
    val allSeries by seriesList
    val allFavorites by favorites
    val allWatchProgress by watchProgressList
    // Only initialTab differs from the all-tab destination.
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
        onRemoveFromFavorites = viewModel::removeFromFavoritesFromFavorites,
        onResumeProgress = { progress ->
            viewModel.resumeWatchProgress(progress) {
                // Runs only if resumeWatchProgress calls back.
                navController.navigate("player")
            }
        },
        onRemoveProgress = viewModel::removeWatchProgress
    )
}
