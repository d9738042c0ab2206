/*
 * Shows the user's saved favourites and unfinished playback on one screen, switched by a row of
 * filter chips. FavoritesScreen keeps the chosen tab in saveable state and filters the favourites
 * for the live, movie and series tabs. It then shows either a grid of ContinueWatchingCard rows
 * built from the progress list or a grid of FavoriteGridItem cards. The screen holds no data of
 * its own: both lists come in as parameters, and every open, resume or remove action goes straight
 * out through the callbacks, so the grids change only when the caller passes new lists.
 */
package com.misano.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.components.EmptyStatePanel
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvFilterChip
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.TvIconButton
import com.misano.app.ui.components.formatDurationMs
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.AppStrings
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

/**
 * Full-screen favourites and continue-watching view. Which tab is active decides both the title
 * and whether the body reads favorites or watchProgressList; the other list is only used for its
 * count in a chip label.
 */
@Composable
fun FavoritesScreen(
    favorites: List<FavoriteEntity>,
    watchProgressList: List<WatchProgress>,
    initialTab: FavoritesTab = FavoritesTab.ALL,
    onBack: () -> Unit,
    onOpenFavorite: (FavoriteEntity) -> Unit,
    onRemoveFavorite: (String, MediaType) -> Unit,
    onResumeProgress: (WatchProgress) -> Unit,
    onRemoveProgress: (String, MediaType) -> Unit
) {
    val strings = LocalAppStrings.current
    val inputModeManager = LocalInputModeManager.current
    // Keyed on initialTab: while the caller keeps passing the same initialTab, the chip the user
    // picked survives recomposition and saved-state restore. If the caller passes a different
    // initialTab, the state is thrown away and that tab becomes active.
    var activeTab by rememberSaveable(initialTab) { mutableStateOf(initialTab) }
    // One requester shared by all five chips, but only the chip of the active tab is given it. A
    // focus request therefore always lands on the selected tab.
    val initialTabFocusRequester = remember { FocusRequester() }

    // Takes over the system back press while this screen is composed and sends it to the same
    // onBack the top bar uses.
    BackHandler { onBack() }

    // Keyed on Unit, so this runs once when the screen enters composition, not on each tab change.
    LaunchedEffect(Unit) {
        // Focus is only moved for key or D-pad input; in touch mode no chip is focused, so nothing
        // shows as highlighted.
        if (inputModeManager.inputMode != InputMode.Touch) {
            // requestFocus throws if the requester is not yet attached to a composed chip.
            // runCatching swallows that, and focus then stays where it was instead of the screen
            // crashing.
            runCatching { initialTabFocusRequester.requestFocus() }
        }
    }

    // Rebuilt whenever the favourites list or the active tab changes. For example, switching from
    // ALL to MOVIES with ten favourites, three of them movies, gives a three-item list.
    val filteredFavorites by remember(favorites, activeTab) {
        derivedStateOf {
            when (activeTab) {
                FavoritesTab.ALL -> favorites
                // FavoriteEntity stores the type as a raw id, so each typed tab compares it with
                // the id of the matching MediaType.
                FavoritesTab.LIVE -> favorites.filter { it.mediaType == MediaType.LIVE.id }
                FavoritesTab.MOVIES -> favorites.filter { it.mediaType == MediaType.MOVIE.id }
                FavoritesTab.SERIES -> favorites.filter { it.mediaType == MediaType.SERIES.id }
                // The continue tab never reads this list, because its body draws watchProgressList
                // instead, so an empty list is enough here.
                FavoritesTab.CONTINUE_WATCHING -> emptyList()
            }
        }
    }

    // The continue tab gets its own title; all four favourite tabs share the combined one.
    val screenTitle = if (activeTab == FavoritesTab.CONTINUE_WATCHING) strings.continueWatching else strings.favoritesAndContinueTitle

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
    ) {
        // Top bar back arrow and the BackHandler above both call the same onBack.
        SectionTopBar(title = screenTitle, onBack = onBack)

        // Tab chips
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // All chips share one content type so the row can reuse their slots. The ALL label
            // counts the full favourites list, not the filtered one.
            item("tab_all", "filter_chip") {
                TvFilterChip(
                    label = "${strings.all} (${favorites.size})",
                    selected = activeTab == FavoritesTab.ALL,
                    onClick = { activeTab = FavoritesTab.ALL },
                    focusRequester = if (activeTab == FavoritesTab.ALL) initialTabFocusRequester else null,
                    testTag = "fav_filter_all"
                )
            }
            // The typed chips show an icon and no count.
            item("tab_live", "filter_chip") {
                TvFilterChip(
                    label = strings.favoriteChannelsTab,
                    icon = Icons.Rounded.LiveTv,
                    selected = activeTab == FavoritesTab.LIVE,
                    onClick = { activeTab = FavoritesTab.LIVE },
                    focusRequester = if (activeTab == FavoritesTab.LIVE) initialTabFocusRequester else null,
                    testTag = "fav_filter_live"
                )
            }
            item("tab_movie", "filter_chip") {
                TvFilterChip(
                    label = strings.favoriteMoviesTab,
                    icon = Icons.Rounded.Movie,
                    selected = activeTab == FavoritesTab.MOVIES,
                    onClick = { activeTab = FavoritesTab.MOVIES },
                    focusRequester = if (activeTab == FavoritesTab.MOVIES) initialTabFocusRequester else null,
                    testTag = "fav_filter_movie"
                )
            }
            item("tab_series", "filter_chip") {
                TvFilterChip(
                    label = strings.favoriteSeriesTab,
                    icon = Icons.Rounded.Tv,
                    selected = activeTab == FavoritesTab.SERIES,
                    onClick = { activeTab = FavoritesTab.SERIES },
                    focusRequester = if (activeTab == FavoritesTab.SERIES) initialTabFocusRequester else null,
                    testTag = "fav_filter_series"
                )
            }
            // Counts the whole progress list, which is exactly what this tab shows.
            item("tab_continue", "filter_chip") {
                TvFilterChip(
                    label = "${strings.continueWatching} (${watchProgressList.size})",
                    icon = Icons.Rounded.History,
                    selected = activeTab == FavoritesTab.CONTINUE_WATCHING,
                    onClick = { activeTab = FavoritesTab.CONTINUE_WATCHING },
                    focusRequester = if (activeTab == FavoritesTab.CONTINUE_WATCHING) initialTabFocusRequester else null,
                    testTag = "fav_filter_continue"
                )
            }
        }

        // The content of the selected tab
        if (activeTab == FavoritesTab.CONTINUE_WATCHING) {
            // An empty progress list shows the history placeholder. weight(1f) makes it fill the
            // height left under the chips, just as the grid would.
            if (watchProgressList.isEmpty()) {
                EmptyStatePanel(
                    icon = Icons.Rounded.History,
                    message = strings.emptyContinueWatching,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Adaptive(300.dp) fits as many columns as have at least 300dp each, counting the
                // 10dp gaps. For example, a 960dp screen minus 16dp padding on each side leaves
                // 928dp, and (928 + 10) / (300 + 10) gives 3 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(300.dp),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("continue_watching_grid"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys join the type id and the content id, so a movie and a series that share
                    // a content id still get distinct keys. The lazy grid requires keys to be
                    // unique.
                    items(
                        items = watchProgressList,
                        key = { "${it.mediaType.id}_${it.contentId}" },
                        contentType = { "continue_watching_card" }
                    ) { progress ->
                        ContinueWatchingCard(
                            progress = progress,
                            onResume = { onResumeProgress(progress) },
                            onRemove = { onRemoveProgress(progress.contentId, progress.mediaType) }
                        )
                    }
                }
            }
        } else {
            // This covers both no favourites at all and a typed tab whose filter matched nothing.
            if (filteredFavorites.isEmpty()) {
                EmptyStatePanel(
                    icon = Icons.Rounded.Favorite,
                    message = strings.emptyFavorites,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Narrower minimum cells than the continue grid. For the same 928dp width, (928 +
                // 10) / (260 + 10) still rounds down to 3 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(260.dp),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("favorites_grid"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Here the key uses the raw type id stored on the entity, so a type and
                    // content id pair can appear only once in the list.
                    items(
                        items = filteredFavorites,
                        key = { "${it.mediaType}_${it.contentId}" },
                        contentType = { "favorite_item_card" }
                    ) { favorite ->
                        FavoriteGridItem(
                            item = favorite,
                            strings = strings,
                            onOpen = onOpenFavorite,
                            onRemove = onRemoveFavorite
                        )
                    }
                }
            }
        }
    }
}

/**
 * One resume row: a focusable card that resumes playback, with a separate delete button beside it.
 * Because the button sits outside the card, it is its own focus target.
 */
@Composable
private fun ContinueWatchingCard(progress: WatchProgress, onResume: () -> Unit, onRemove: () -> Unit) {
    val strings = LocalAppStrings.current
    // Series get the TV icon; every other type, live included, falls back to the movie icon.
    val typeIcon = if (progress.mediaType == MediaType.SERIES) Icons.Rounded.Tv else Icons.Rounded.Movie

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TvFocusableSurface(
            onClick = onResume,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp),
            testTag = "continue_item_${progress.contentId}"
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Fixed-size poster slot with a tinted background, so cards keep the same height
                // whether or not a poster loads.
                Box(
                    modifier = Modifier
                        .size(width = 56.dp, height = 74.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    if (progress.posterUrl.isNotBlank()) {
                        // The image is requested at a fixed 140 by 184 pixel size rather than the
                        // box's dp size, and cropped to fill the box.
                        AsyncImage(
                            model = rememberTvImageRequest(progress.posterUrl, width = 140, height = 184),
                            contentDescription = progress.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // A blank posterUrl shows the type icon instead of starting an image load.
                        Icon(
                            imageVector = typeIcon,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = progress.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The episode line appears only when there is an episode title, so a movie
                    // card is one line shorter.
                    if (progress.episodeTitle.isNotBlank()) {
                        Text(
                            text = progress.episodeTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        // Shows the saved position in milliseconds, formatted by formatDurationMs.
                        Text(
                            text = "${strings.resumeFrom} ${formatDurationMs(progress.positionMs)}",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // The lambda form reads progressFraction when the bar is drawn rather than at
                    // composition.
                    LinearProgressIndicator(
                        progress = { progress.progressFraction },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
        // Deletes only the progress entry through onRemove; the card's own click is left to
        // resume.
        TvIconButton(
            icon = Icons.Rounded.DeleteOutline,
            contentDescription = strings.deleteLabel,
            onClick = onRemove,
            tint = MaterialTheme.colorScheme.error,
            tag = "continue_remove_${progress.contentId}"
        )
    }
}

/**
 * One favourite: a focusable card that opens it, showing its poster or type icon with its title
 * and type, and a remove button beside it.
 */
@Composable
private fun FavoriteGridItem(
    item: FavoriteEntity,
    strings: AppStrings,
    onOpen: (FavoriteEntity) -> Unit,
    onRemove: (String, MediaType) -> Unit
) {
    // FavoriteEntity keeps the type as its raw id; an unknown id reads as live, as fromId does.
    val type = MediaType.fromId(item.mediaType)
    // Picks the card icon from the parsed type, not the raw stored id.
    val typeIcon = when (type) {
        MediaType.LIVE -> Icons.Rounded.LiveTv
        MediaType.MOVIE -> Icons.Rounded.Movie
        MediaType.SERIES -> Icons.Rounded.Tv
    }
    val typeLabel = when (type) {
        MediaType.LIVE -> strings.liveTv
        MediaType.MOVIE -> strings.movies
        MediaType.SERIES -> strings.series
    }
    // The card body is rebuilt only when the item, icon or label changes; a recomposition caused
    // by focus alone reuses it and just passes the new focused flag.
    val content = remember(item, typeIcon, typeLabel) { FavoriteCardContent(item, typeIcon, typeLabel) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The click is an object holding onOpen and this item, so pressing the card opens exactly
        // this favourite. The test tag carries the raw type id and content id, matching the grid
        // key.
        TvFocusableSurface(
            onClick = FavoriteOpenAction(onOpen, item),
            modifier = Modifier.weight(1f),
            shape = LocalMisaNoThemeTokens.current.cardShape,
            testTag = "favorite_item_${item.mediaType}_${item.contentId}"
        ) { focused ->
            with(content) { invoke(focused) }
        }
        // The remove action is given the parsed MediaType, so onRemove receives a MediaType rather
        // than the raw id stored on the entity.
        TvIconButton(
            icon = Icons.Rounded.DeleteOutline,
            contentDescription = strings.removeFromFavorites,
            onClick = FavoriteRemoveAction(onRemove, item, type),
            tint = MaterialTheme.colorScheme.error,
            tag = "favorite_remove_${item.mediaType}_${item.contentId}"
        )
    }
}
