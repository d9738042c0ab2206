/*
 * Renders a series catalogue screen and a series detail screen in Jetpack Compose. SeriesScreen
 * filters the series list by a sidebar choice (favourites, all, or one category) and by search
 * text, then shows the matches in an adaptive poster grid. SeriesDetailScreen shows the cover,
 * metadata, a favourite toggle, season tabs and the selected season's episodes. Both screens
 * restore focus the same way: a derived id picks the item to focus, only that item receives a
 * shared FocusRequester, and a LaunchedEffect scrolls to the item and requests focus once, outside
 * touch mode. Row, poster and tab composables receive state holders so they can write selection
 * and last-focus back.
 */
package com.misano.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.SeasonGroup
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.components.EmptyStatePanel
import com.misano.app.ui.components.MetaPill
import com.misano.app.ui.components.PackageRowItem
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvActionButton
import com.misano.app.ui.components.TvFilterChip
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.AppStrings
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.ui.theme.StatusAmber
import com.misano.app.viewmodel.DetailUiState
import androidx.compose.foundation.lazy.grid.items as gridItems

/**
 * Sentinel values stored in selectedCategoryId for the two built-in sidebar entries. They share
 * one state with real category ids, so a category whose id equalled either value would be read as
 * that built-in filter. Its sidebar row would also repeat a lazy-list key, which lazy lists
 * reject.
 */
private const val SERIES_CAT_ALL = "__series_all__"
private const val SERIES_CAT_FAV = "__series_fav__"

@Composable
fun SeriesScreen(
    categories: List<CategoryItem>,
    seriesList: List<SeriesItem>,
    favoriteKeys: Set<String>,
    watchProgressList: List<WatchProgress>,
    onBack: () -> Unit,
    onSeriesClick: (SeriesItem) -> Unit,
    onRefreshCatalog: () -> Unit
) {
    val strings = LocalAppStrings.current
    // Saveable, so the chosen category, search text and last focused poster survive configuration
    // changes and process recreation.
    // The category and last-focused ids are held as state objects as well, so the item
    // composables below can write them.
    val selectedCategoryState = rememberSaveable { mutableStateOf(SERIES_CAT_ALL) }
    var selectedCategoryId by selectedCategoryState
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val lastFocusedSeriesState = rememberSaveable { mutableStateOf<String?>(null) }
    val lastFocusedSeriesId by lastFocusedSeriesState
    // Plain remember, not saveable. After process recreation it is false again, so the restore
    // effect below runs once more and puts focus back on the saved poster. It turns true only
    // after a requestFocus call returns without throwing, and nothing sets it back to false.
    var hasRestoredInitialFocus by remember { mutableStateOf(false) }
    
    // Progress is keyed by contentId and limited to series entries, so entries of other media
    // types cannot draw a bar on a poster. If two series entries share a contentId, associateBy
    // keeps the last one. The map is rebuilt only when the list instance changes.
    val progressById = remember(watchProgressList) {
        watchProgressList
            .filter { it.mediaType == MediaType.SERIES }
            .associateBy { it.contentId }
    }
    
    val sidebarListState = rememberLazyListState()
    val seriesGridState = rememberLazyGridState()
    // This requester is attached only to the selected sidebar row. It receives focus when the
    // filter leaves no poster to focus.
    val sidebarDefaultFocusRequester = remember { FocusRequester() }
    // Attached only to the poster whose id equals focusTargetSeriesId, so requesting it focuses
    // exactly that poster.
    val targetSeriesFocusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current

    // Intercepts system back while this screen is composed and sends it to the same callback as
    // the top bar's back button.
    BackHandler { onBack() }

    // The remember keys rebuild the derived state when seriesList or favoriteKeys change. These
    // are plain parameters, which derivedStateOf cannot observe. For the category test, the ALL
    // sentinel passes every item. FAV looks the item up in favoriteKeys. Any other id must equal
    // item.categoryId. A blank query matches everything; otherwise the name must contain the query
    // ignoring case, so "bad" matches "Breaking Bad". Both tests must pass.
    val filteredSeries by remember(seriesList, favoriteKeys, selectedCategoryId, searchQuery) {
        derivedStateOf {
            seriesList.filter { item ->
                val categoryMatch = when (selectedCategoryId) {
                    SERIES_CAT_ALL -> true
                    // Favourite keys have the form "<MediaType.SERIES.id>:<seriesId>". favCount
                    // and SeriesPosterItem build the same string, so all three must change
                    // together.
                    SERIES_CAT_FAV -> favoriteKeys.contains("${MediaType.SERIES.id}:${item.seriesId}")
                    else -> item.categoryId == selectedCategoryId
                }
                val searchMatch = searchQuery.isBlank() || item.name.contains(searchQuery, ignoreCase = true)
                categoryMatch && searchMatch
            }
        }
    }

    // Counts favourites across the whole list, ignoring the search text. The sidebar number can
    // therefore exceed the number of posters shown while a search is active.
    val favCount by remember(seriesList, favoriteKeys) {
        derivedStateOf {
            seriesList.count { favoriteKeys.contains("${MediaType.SERIES.id}:${it.seriesId}") }
        }
    }
    
    // Maps each categoryId to its number of series. For example, items in categories [a, a, b]
    // give {a=2, b=1}. A category with no series has no entry, and CategoryRowItem shows 0 for it.
    val seriesCountsByCategory by remember(seriesList) {
        derivedStateOf {
            seriesList.groupingBy { it.categoryId }.eachCount()
        }
    }

    // Supplies the category part of the top-bar title. An id that is neither sentinel and is not
    // found in categories falls back to the all-categories label.
    val selectedCategoryName = remember(selectedCategoryId, categories, strings) {
        when (selectedCategoryId) {
            SERIES_CAT_ALL -> strings.allCategories
            SERIES_CAT_FAV -> strings.favoritesOnly
            else -> categories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: strings.allCategories
        }
    }

    // Chooses the poster to focus. It is the last focused series if it still passes the filter,
    // otherwise the first match, or null when nothing matches. For example, if the last focused
    // series is hidden by a search, the first search result becomes the target.
    val focusTargetSeriesId by remember(filteredSeries, lastFocusedSeriesId) {
        derivedStateOf {
            when {
                lastFocusedSeriesId != null && filteredSeries.any { it.seriesId == lastFocusedSeriesId } -> lastFocusedSeriesId
                else -> filteredSeries.firstOrNull()?.seriesId
            }
        }
    }

    // Runs only before the first successful restore and only when the last input was not touch.
    // Keying on list size and target retries a failed attempt when data arrives or the target
    // changes. scrollToItem must come before requestFocus: a lazy grid composes only visible
    // items, so the target poster and its attached requester may not exist until it is scrolled
    // into view.
    LaunchedEffect(hasRestoredInitialFocus, filteredSeries.size, focusTargetSeriesId) {
        if (!hasRestoredInitialFocus && inputModeManager.inputMode != InputMode.Touch) {
            if (focusTargetSeriesId != null) {
                val targetIndex = filteredSeries.indexOfFirst { it.seriesId == focusTargetSeriesId }
                if (targetIndex >= 0) {
                    seriesGridState.scrollToItem(targetIndex)
                    // requestFocus can throw when no composed node holds the requester yet.
                    // runCatching absorbs that, and the flag is set only on success, so a later
                    // key change tries again.
                    if (runCatching { targetSeriesFocusRequester.requestFocus() }.isSuccess) hasRestoredInitialFocus = true
                }
            } else {
                // With no matching series, focus goes to the selected sidebar row, the only holder
                // of sidebarDefaultFocusRequester. If no row holds it, the call fails and the flag
                // stays false.
                if (runCatching { sidebarDefaultFocusRequester.requestFocus() }.isSuccess) hasRestoredInitialFocus = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Editing the search writes the saveable query. That re-keys filteredSeries and the focus
        // target.
        SectionTopBar(
            title = "${strings.series} • $selectedCategoryName",
            onBack = onBack,
            searchQuery = searchQuery,
            onSearchChange = { searchQuery = it },
            searchPlaceholder = strings.searchSeries
        )
        
        // A fixed 225 dp sidebar sits on the left, and the grid takes the remaining width through
        // weight(1f). Both sides are focus groups, so focus traversal treats each side's items
        // together.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            val tokens = LocalMisaNoThemeTokens.current
            
            // Sidebar
            Column(
                modifier = Modifier
                    .width(225.dp)
                    .fillMaxHeight()
                    .clip(tokens.tileShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(tokens.borderWidth, MaterialTheme.colorScheme.outline, tokens.tileShape)
                    .padding(10.dp)
                    .focusGroup()
                    .testTag("series_categories_sidebar"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = strings.seriesCategoriesMenu,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
                )
                
                // Rows come in a fixed order: favourites, all, then categories in the order given.
                // Only the selected row passes sidebarDefaultFocusRequester, so requesting it
                // lands on the current choice.
                LazyColumn(
                    state = sidebarListState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding = PaddingValues(bottom = 12.dp)
                ) {
                    item(key = SERIES_CAT_FAV, contentType = "package_row") {
                        PackageRowItem(
                            label = strings.favoritesOnly,
                            count = favCount,
                            isSelected = selectedCategoryId == SERIES_CAT_FAV,
                            onClick = { selectedCategoryId = SERIES_CAT_FAV },
                            leadingIcon = Icons.Rounded.Star,
                            iconTint = if (selectedCategoryId == SERIES_CAT_FAV) MaterialTheme.colorScheme.onPrimary else StatusAmber,
                            focusRequester = if (selectedCategoryId == SERIES_CAT_FAV) sidebarDefaultFocusRequester else null,
                            testTag = "series_cat_favorites"
                        )
                    }
                    // Shows the total list size, independent of the search text and the category.
                    item(key = SERIES_CAT_ALL, contentType = "package_row") {
                        PackageRowItem(
                            label = strings.allCategories,
                            count = seriesList.size,
                            isSelected = selectedCategoryId == SERIES_CAT_ALL,
                            onClick = { selectedCategoryId = SERIES_CAT_ALL },
                            focusRequester = if (selectedCategoryId == SERIES_CAT_ALL) sidebarDefaultFocusRequester else null,
                            testTag = "series_cat_all"
                        )
                    }
                    // Passes the state holder rather than its value, so each row reads and writes
                    // the selection itself. Category ids are the lazy keys and must be unique
                    // among themselves and distinct from the two sentinels.
                    items(categories, key = { it.categoryId }, contentType = { "package_row" }) { category ->
                        CategoryRowItem(
                            category = category,
                            defaultFocusRequester = sidebarDefaultFocusRequester,
                            selectedCategoryId = selectedCategoryState,
                            seriesCountsByCategory = seriesCountsByCategory
                        )
                    }
                }
            }

            // Series Grid
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusGroup(),
                contentAlignment = Alignment.TopStart
            ) {
                // An empty result replaces the grid with a message. seriesGridState is hoisted
                // above this branch, so the grid keeps its scroll state object while it is absent.
                if (filteredSeries.isEmpty()) {
                    EmptyStatePanel(
                        icon = Icons.Rounded.Tv,
                        message = strings.emptySeries,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Adaptive(148.dp) fits as many columns of at least 148 dp as the width allows
                    // and shares the leftover space among them. For example, a 640 dp width with
                    // 12 dp gaps gives 4 columns, because 4×148 + 3×12 = 628 fits and 5 columns
                    // would need 788.
                    LazyVerticalGrid(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("series_grid"),
                        state = seriesGridState,
                        columns = GridCells.Adaptive(148.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Keyed by seriesId, so item state and focus follow a series when the
                        // filter removes or reorders items. Duplicate seriesIds would break the
                        // lazy-grid key rule.
                        gridItems(
                            filteredSeries,
                            key = { it.seriesId },
                            contentType = { "series_poster" }
                        ) { series ->
                            SeriesPosterItem(
                                series = series,
                                favoriteKeys = favoriteKeys,
                                progressById = progressById,
                                targetSeriesFocusRequester = targetSeriesFocusRequester,
                                lastFocusedSeriesId = lastFocusedSeriesState,
                                onSeriesClick = onSeriesClick,
                                focusTargetSeriesId = focusTargetSeriesId
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * While detailState.data is null, the screen shows only the top bar and a centred spinner. Once
 * data exists, isLoading adds a small inline loading row instead, so existing seasons stay visible
 * during a reload.
 */
@Composable
fun SeriesDetailScreen(
    detailState: DetailUiState<SeriesDetails>,
    isFavorite: Boolean,
    watchProgress: WatchProgress?,
    onBack: () -> Unit,
    onPlayEpisode: (SeriesItem, EpisodeItem, List<EpisodeItem>, Boolean) -> Unit,
    onToggleFavorite: (SeriesItem) -> Unit,
    onDownloadEpisode: (SeriesItem, EpisodeItem) -> Unit
) {
    val strings = LocalAppStrings.current
    val details = detailState.data
    // Saveable season number that starts at 1. The effect below overwrites it as soon as seasons
    // are present, so the initial 1 only matters before data arrives.
    val selectedSeasonState = rememberSaveable { mutableIntStateOf(1) }
    var selectedSeasonNumber by selectedSeasonState
    val targetEpisodeFocusRequester = remember { FocusRequester() }
    val lastFocusedEpisodeState = rememberSaveable { mutableStateOf<String?>(null) }
    val lastFocusedEpisodeId by lastFocusedEpisodeState
    // Plain remember, set true after the first successful episode focus request. Afterwards,
    // switching seasons does not move focus automatically.
    var hasRestoredDetailFocus by remember { mutableStateOf(false) }
    val inputModeManager = LocalInputModeManager.current
    
    val seasons = details?.seasons ?: emptyList()
    
    // Runs on entering composition and whenever the seasons list or progress changes. It picks the
    // season from saved progress if that season exists, otherwise the first season in list order.
    // For example, progress in season 3 with seasons [1, 2] selects season 1. Because the effect
    // reruns on each watchProgress change, it replaces a tab the user picked by hand.
    LaunchedEffect(details?.seasons, watchProgress) {
        if (seasons.isNotEmpty()) {
            val savedSeason = watchProgress?.seasonNumber
            selectedSeasonNumber = when {
                savedSeason != null && seasons.any { it.seasonNumber == savedSeason } -> savedSeason
                else -> seasons.first().seasonNumber
            }
        }
    }

    BackHandler { onBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
    ) {
        SectionTopBar(title = details?.series?.name ?: strings.series, onBack = onBack)
        
        // Column is an inline function, so this return leaves SeriesDetailScreen itself for this
        // composition. Nothing below is composed until details is non-null, which lets the later
        // code use details without null checks.
        if (details == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            return
        }
        
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Left Column: Poster & Info
            Column(
                modifier = Modifier
                    .width(240.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(210.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    // The cover is requested at 360×320 through rememberTvImageRequest. A blank
                    // URL shows a placeholder icon and makes no image request.
                    if (details.series.coverUrl.isNotBlank()) {
                        AsyncImage(
                            model = rememberTvImageRequest(details.series.coverUrl, width = 360, height = 320),
                            contentDescription = details.series.name,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Icon(Icons.Rounded.Tv, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }
                
                // Each pill appears only when its field is non-blank. releaseDate.take(4) keeps
                // the first four characters, so "2019-05-01" shows "2019", and a shorter string is
                // shown whole.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (details.series.rating.isNotBlank()) {
                        MetaPill("★ ${details.series.rating}")
                    }
                    if (details.series.releaseDate.isNotBlank()) {
                        MetaPill(details.series.releaseDate.take(4))
                    }
                }
                
                // The plot is cut to four lines with an ellipsis, so long text cannot push the
                // favourite button out of the fixed-width column.
                if (details.series.plot.isNotBlank()) {
                    Text(
                        text = details.series.plot,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // Label and icon follow the isFavorite parameter. After onToggleFavorite, they
                // change only when the caller passes the updated flag back in.
                val favoriteLabel = if (isFavorite) strings.removeFromFavorites else strings.addToFavorites
                val favoriteIcon = if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder
                TvActionButton(
                    label = favoriteLabel,
                    onClick = { onToggleFavorite(details.series) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = favoriteIcon,
                    false,
                    testTag = "series_favorite_button"
                )
            }

            // Right Column: Seasons & Episodes
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Shown above existing content while a load is in flight, whether or not seasons
                // are already present.
                if (detailState.isLoading) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(strings.loading, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                
                // Tabs and episodes appear only when seasons exist. The empty panel appears only
                // after loading ends with no seasons, so a pending load does not flash the empty
                // message.
                if (details.seasons.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            details.seasons,
                            key = { it.seasonNumber },
                            contentType = { "season_tab" }
                        ) { season ->
                            SeasonTabItem(
                                season = season,
                                strings = strings,
                                selectedSeasonNumber = selectedSeasonState
                            )
                        }
                    }
                    
                    // Holds the episodes of the selected season. The list is empty when
                    // selectedSeasonNumber names no season, for example the initial 1 before the
                    // effect above has run, when no season 1 exists.
                    val episodes = remember(details.seasons, selectedSeasonNumber) {
                        details.seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber }?.episodes ?: emptyList()
                    }
                    
                    // Created inside this branch, so one list state is shared by every season.
                    val episodesListState = rememberLazyListState()
                    // The preferred id is the last focused episode, or the progress episode only
                    // when nothing was focused yet. If the preferred id is in this season it is
                    // used; otherwise the first episode is. For example, after focusing an episode
                    // in season 1 and switching to season 2, the target is season 2's first
                    // episode even if progress points into season 2.
                    val focusEpisodeId by remember(lastFocusedEpisodeId, watchProgress?.episodeId, episodes) {
                        derivedStateOf {
                            val preferredEpisodeId = lastFocusedEpisodeId ?: watchProgress?.episodeId
                            when {
                                preferredEpisodeId != null && episodes.any { it.episodeId == preferredEpisodeId } -> preferredEpisodeId
                                else -> episodes.firstOrNull()?.episodeId
                            }
                        }
                    }

                    // Follows the same order as the catalogue: scroll so the target card is
                    // composed, then request focus. The flag flips only on success and is never
                    // cleared.
                    LaunchedEffect(hasRestoredDetailFocus, episodes.size, focusEpisodeId) {
                        if (!hasRestoredDetailFocus && focusEpisodeId != null && inputModeManager.inputMode != InputMode.Touch) {
                            val targetIndex = episodes.indexOfFirst { it.episodeId == focusEpisodeId }
                            if (targetIndex >= 0) {
                                episodesListState.scrollToItem(targetIndex)
                                if (runCatching { targetEpisodeFocusRequester.requestFocus() }.isSuccess) hasRestoredDetailFocus = true
                            }
                        }
                    }

                    // weight(1f) gives the list the height left below the tabs and the loading
                    // row, so it scrolls instead of overflowing.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .testTag("episodes_list"),
                        state = episodesListState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // Keyed by episodeId. Each card receives the selected season's full list
                        // as allEpisodes, together with focusEpisodeId, the shared requester and
                        // the last-focus state holder.
                        items(
                            episodes,
                            key = { it.episodeId },
                            contentType = { "episode_card" }
                        ) { episode ->
                            EpisodeCardItem(
                                episode = episode,
                                watchProgress = watchProgress,
                                targetEpisodeFocusRequester = targetEpisodeFocusRequester,
                                lastFocusedEpisodeId = lastFocusedEpisodeState,
                                onPlayEpisode = onPlayEpisode,
                                details = details,
                                allEpisodes = episodes,
                                strings = strings,
                                onDownloadEpisode = onDownloadEpisode,
                                focusEpisodeId = focusEpisodeId
                            )
                        }
                    }
                } else if (!detailState.isLoading) {
                    EmptyStatePanel(icon = Icons.Rounded.Tv, message = strings.emptySeries)
                }
            }
        }
    }
}

/**
 * One category row of the series sidebar. Selecting it writes [selectedCategoryId]; the selected
 * row holds the sidebar's default focus requester.
 */
@Composable
private fun CategoryRowItem(
    category: CategoryItem,
    defaultFocusRequester: FocusRequester,
    selectedCategoryId: MutableState<String>,
    seriesCountsByCategory: Map<String, Int>
) {
    // Selection is read from the shared state on each composition, so one click updates isSelected
    // on every row.
    val isSelected = selectedCategoryId.value == category.categoryId
    PackageRowItem(
        label = category.categoryName,
        count = seriesCountsByCategory[category.categoryId] ?: 0,
        isSelected = isSelected,
        onClick = { selectedCategoryId.value = category.categoryId },
        focusRequester = if (isSelected) defaultFocusRequester else null,
        testTag = "series_cat_${category.categoryId}"
    )
}

/**
 * One poster of the series grid: cover, name, a star for favourites and a bar for saved
 * progress. Focus records the series in [lastFocusedSeriesId], so focus comes back to it; only
 * the poster of [focusTargetSeriesId] holds the grid's focus requester.
 */
@Composable
private fun SeriesPosterItem(
    series: SeriesItem,
    favoriteKeys: Set<String>,
    progressById: Map<String, WatchProgress>,
    targetSeriesFocusRequester: FocusRequester,
    lastFocusedSeriesId: MutableState<String?>,
    onSeriesClick: (SeriesItem) -> Unit,
    focusTargetSeriesId: String?
) {
    val tokens = LocalMisaNoThemeTokens.current
    // Uses the same "<type id>:<seriesId>" key as the screen's filter and count, so the star
    // agrees with the favourites filter.
    val isFavorite = favoriteKeys.contains("${MediaType.SERIES.id}:${series.seriesId}")
    // The progress map is keyed by contentId. A series with no matching series-type progress entry
    // shows no bar.
    val progress = progressById[series.seriesId]
    // A click records the series before navigating, so the id is saved even if the poster never
    // gained focus, as with touch. onFocusChanged records it on every focus gain. The grid
    // requester is attached only when this poster is the focus target.
    TvFocusableSurface(
        onClick = {
            lastFocusedSeriesId.value = series.seriesId
            onSeriesClick(series)
        },
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { if (it.isFocused) lastFocusedSeriesId.value = series.seriesId },
        shape = tokens.cardShape,
        focusRequester = if (series.seriesId == focusTargetSeriesId) targetSeriesFocusRequester else null,
        testTag = "series_poster_${series.seriesId}"
    ) { _ ->
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                // The poster image is requested at 296×400. A blank URL shows the placeholder icon
                // instead.
                if (series.coverUrl.isNotBlank()) {
                    AsyncImage(
                        model = rememberTvImageRequest(series.coverUrl, width = 296, height = 400),
                        contentDescription = series.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(Icons.Rounded.Tv, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
                }
                // The favourite star overlays the image's top-end corner, inside the same 200 dp
                // box.
                if (isFavorite) {
                    Icon(
                        Icons.Rounded.Star,
                        contentDescription = null,
                        tint = StatusAmber,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(20.dp)
                    )
                }
            }
            // The bar is drawn only when progress exists. progressFraction is passed through a
            // lambda, so the value is read when the bar is drawn.
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress.progressFraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
            // The name is limited to two lines with an ellipsis.
            Text(
                text = series.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
            )
        }
    }
}

/** One season tab; choosing it writes [selectedSeasonNumber]. */
@Composable
private fun SeasonTabItem(
    season: SeasonGroup,
    strings: AppStrings,
    selectedSeasonNumber: MutableIntState
) {
    // Selection compares the shared int state with this tab's number. Writing that state re-marks
    // the chosen tab and re-keys the episode list in SeriesDetailScreen.
    TvFilterChip(
        label = "${strings.seasonPrefix} ${season.seasonNumber}",
        selected = selectedSeasonNumber.intValue == season.seasonNumber,
        onClick = SelectSeasonAction(season, selectedSeasonNumber),
        testTag = "season_tab_${season.seasonNumber}"
    )
}
