package com.misano.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.screens.MatchScheduleScreen
import com.misano.app.ui.screens.SeriesDetailScreen
import com.misano.app.ui.screens.SeriesScreen
import com.misano.app.viewmodel.DetailUiState
import com.misano.app.viewmodel.MatchScheduleUiState
import com.misano.app.viewmodel.MisaNoViewModel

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
    val list = seriesCategories.value
    val list_1 = seriesList.value
    val set = favoriteKeys.value
    val list_2 = watchProgressList.value
    // Remembered per navController so the same lambda instance is passed on each recomposition.
    val value = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    val value_1 = remember(viewModel, navController) {
        ({ series: SeriesItem ->
            viewModel.loadSeriesDetails(series)
            // Details are requested before navigating, so the detail route is entered after
            // loading for this series has started.
            navController.navigate("series_detail")
        })
    }
    val value_2 = remember(viewModel) {
        ({
            viewModel.syncCatalog(force = true, silent = false)
        })
    }
    SeriesScreen(
        categories = list,
        allSeries = list_1,
        favoriteKeys = set,
        watchProgressList = list_2,
        onBack = value,
        onPlaySeries = value_1,
        onRetry = value_2,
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
    val list = seriesDetailState.value.data
    val data = list?.series
    // The favourite key has the form "<media type id>:<seriesId>", so series 42 is looked up as
    // "${MediaType.SERIES.id}:42". It is false while no details are loaded.
    val detailUiState = data != null && favoriteKeys.value.contains("${MediaType.SERIES.id}:${data.seriesId}")
    // Matching on media type as well as id means an entry of another type with the same id is not
    // taken. The value is null when details are absent or no progress exists.
    val value = if (data != null) watchProgressList.value.firstOrNull { progress: WatchProgress ->
        progress.mediaType == MediaType.SERIES && progress.contentId == data.seriesId
    } else {
        null
    }
    val value_1 = seriesDetailState.value
    val value_2 = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    val value_3 = remember(viewModel, navController) {
        ({ series: SeriesItem, episode: EpisodeItem, episodes: List<EpisodeItem>, resume: Boolean ->
            viewModel.playEpisode(series, episode, episodes, resume)
            // The episode is handed to the view model before navigating, so the player route is
            // entered with it already requested.
            navController.navigate("player")
        })
    }
    val value_4 = remember(viewModel) {
        ({ series: SeriesItem ->
            viewModel.onDetailFavoriteToggle(series)
        })
    }
    val value_5 = remember(viewModel) {
        ({ series: SeriesItem, season: Int ->
            viewModel.loadSeriesDetails(series, season)
        })
    }
    // Arguments after state are positional, so their order must follow the parameter order of
    // SeriesDetailScreen.
    SeriesDetailScreen(state = value_1, detailUiState, value, value_2, value_3, value_4, value_5)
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
    val value = matchState.value
    val list = liveCategories.value
    val list_1 = liveChannels.value
    val value_1 = remember<() -> Unit>(navController) {
        { navController.popBackStack() }
    }
    val value_2 = remember(viewModel) {
        ({ day: Int ->
            viewModel.loadMatches(day, true)
        })
    }
    val value_3 = remember(viewModel) {
        ({ offset: Int ->
            viewModel.loadMatches(offset, true)
        })
    }
    // Reads the selected day when invoked, not when remembered.
    val value_4 = remember(viewModel, matchState) {
        {
            viewModel.loadMatches(matchState.value.selectedDayOffset, true)
        }
    }
    val value_5 = remember(viewModel) {
        // Remembered so the same reference object is passed on each recomposition.
        viewModel::ensureStreamSpecsForItem
    }
    val value_6 = remember(viewModel, navController) {
        ({ channel: LiveChannel, playlist: List<LiveChannel>, isTowerSd: Boolean ->
            viewModel.setTowerSdMode(isTowerSd)
            viewModel.playLiveChannel(channel, playlist)
            // The player route is opened only after playback was requested, so it is entered with
            // this channel already set.
            navController.navigate("player")
        })
    }
    val list_2 = remindedMatchIds.value
    val value_7 = remember(viewModel) {
        viewModel::onMatchReminderScheduled
    }
    MatchScheduleScreen(
        state = value,
        categories = list,
        liveChannels = list_1,
        onBack = value_1,
        onSelectDay = value_2,
        onLoadTabDay = value_3,
        onPrefetchAllDays = value_4,
        ensureStreamSpecsForItem = value_5,
        onPlayLiveChannel = value_6,
        remindedMatchIds = list_2,
        onMatchReminderScheduled = value_7,
    )
}
