package com.misano.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.components.MetaPill
import com.misano.app.ui.components.PackageList
import com.misano.app.ui.components.EmptyStatePanel
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvActionButton
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.ui.theme.StatusAmber
import androidx.compose.foundation.lazy.grid.items as gridItems

/** Sentinel ids of the two synthetic sidebar rows; no real category may use them. */
private const val MOVIE_CAT_ALL = "__movie_all__"
private const val MOVIE_CAT_FAV = "__movie_fav__"

/**
 * Movies: the category sidebar (favourites, all, categories), search and the poster grid, laid out
 * as the series screen. A poster shows its favourite star and watch progress; a click opens the
 * details. Returning from the details puts focus back on the last poster.
 */
@Composable
fun MoviesScreen(
    categories: List<CategoryItem>,
    movies: List<VodMovie>,
    favoriteKeys: Set<String>,
    watchProgress: List<WatchProgress>,
    onBack: () -> Unit,
    onMovieClick: (VodMovie) -> Unit,
    onSyncCatalog: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    var selectedCategoryId by rememberSaveable { mutableStateOf(MOVIE_CAT_ALL) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var lastFocusedMovieId by rememberSaveable { mutableStateOf<String?>(null) }
    var hasRestoredFocus by remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    val targetFocusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current

    BackHandler { onBack() }

    val progressById = remember(watchProgress) {
        watchProgress.filter { it.mediaType == MediaType.MOVIE }.associateBy { it.contentId }
    }
    val filteredMovies = remember(movies, favoriteKeys, selectedCategoryId, searchQuery) {
        movies.filter { movie ->
            val categoryMatch = when (selectedCategoryId) {
                MOVIE_CAT_ALL -> true
                MOVIE_CAT_FAV -> favoriteKeys.contains("${MediaType.MOVIE.id}:${movie.streamId}")
                else -> movie.categoryId == selectedCategoryId
            }
            categoryMatch && (searchQuery.isBlank() || movie.name.contains(searchQuery, ignoreCase = true))
        }
    }
    val favCount = remember(movies, favoriteKeys) {
        movies.count { favoriteKeys.contains("${MediaType.MOVIE.id}:${it.streamId}") }
    }
    val countsByCategory = remember(movies) { movies.groupingBy { it.categoryId }.eachCount() }
    val selectedCategoryName = when (selectedCategoryId) {
        MOVIE_CAT_ALL -> strings.allCategories
        MOVIE_CAT_FAV -> strings.favoritesOnly
        else -> categories.firstOrNull { it.categoryId == selectedCategoryId }?.categoryName ?: strings.allCategories
    }
    // The last focused poster if it is still shown, else the first one.
    val focusTargetId = lastFocusedMovieId?.takeIf { id -> filteredMovies.any { it.streamId == id } }
        ?: filteredMovies.firstOrNull()?.streamId

    // D-pad only: scroll the target into view, then focus it; retried until it succeeds once.
    LaunchedEffect(hasRestoredFocus, focusTargetId) {
        if (hasRestoredFocus || focusTargetId == null || inputModeManager.inputMode == InputMode.Touch) return@LaunchedEffect
        val index = filteredMovies.indexOfFirst { it.streamId == focusTargetId }
        if (index >= 0) {
            gridState.scrollToItem(index)
            if (runCatching { targetFocusRequester.requestFocus() }.isSuccess) hasRestoredFocus = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        SectionTopBar(
            title = "${strings.movies} • $selectedCategoryName",
            onBack = onBack,
            searchQuery = searchQuery,
            onSearchChange = { searchQuery = it },
            searchPlaceholder = strings.searchMovies,
        )

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PackageList(
                title = strings.movieCategoriesMenu,
                sidebarTag = "movie_categories_sidebar",
                favoritesLabel = strings.favoritesOnly,
                favoritesCount = favCount,
                favoritesId = MOVIE_CAT_FAV,
                allLabel = strings.allCategories,
                allCount = movies.size,
                allId = MOVIE_CAT_ALL,
                categories = categories,
                countsByCategory = countsByCategory,
                selectedId = selectedCategoryId,
                onSelect = { selectedCategoryId = it },
                tagPrefix = "movie_cat",
            )

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .focusGroup(),
            ) {
                if (filteredMovies.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    ) {
                        EmptyStatePanel(icon = Icons.Rounded.Movie, message = strings.emptyMovies)
                        // With no movies at all the catalogue may not have synced yet.
                        if (movies.isEmpty()) {
                            TvActionButton(
                                label = strings.refresh,
                                onClick = onSyncCatalog,
                                icon = Icons.Rounded.Refresh,
                                testTag = "movies_sync_button",
                            )
                        }
                    }
                } else {
                    LazyVerticalGrid(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("movies_grid"),
                        state = gridState,
                        columns = GridCells.Adaptive(148.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        gridItems(filteredMovies, key = { it.streamId }, contentType = { "movie_poster" }) { movie ->
                            MoviePosterItem(
                                movie = movie,
                                isFavorite = favoriteKeys.contains("${MediaType.MOVIE.id}:${movie.streamId}"),
                                progress = progressById[movie.streamId],
                                focusRequester = if (movie.streamId == focusTargetId) targetFocusRequester else null,
                                onFocused = { lastFocusedMovieId = movie.streamId },
                                onClick = { onMovieClick(movie) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A movie poster with its name, favourite star and watch progress. */
@Composable
private fun MoviePosterItem(
    movie: VodMovie,
    isFavorite: Boolean,
    progress: WatchProgress?,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    val tokens = LocalMisaNoThemeTokens.current
    TvFocusableSurface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { if (it.hasFocus) onFocused() },
        shape = tokens.cardShape,
        focusRequester = focusRequester,
        focusScale = 1.05f,
        testTag = "movie_card_${movie.streamId}",
    ) { _ ->
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (movie.posterUrl.isNotBlank()) {
                    AsyncImage(
                        model = rememberTvImageRequest(movie.posterUrl, width = 300, height = 420),
                        contentDescription = movie.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(Icons.Rounded.Movie, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
                }
                if (isFavorite) {
                    Icon(
                        Icons.Rounded.Star,
                        null,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(20.dp),
                        tint = StatusAmber,
                    )
                }
                if (movie.rating.isNotBlank()) {
                    Box(Modifier.align(Alignment.TopStart).padding(6.dp)) { MetaPill("★ ${movie.rating}") }
                }
            }
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress.progressFraction },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                )
            }
            Text(
                text = movie.name,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
