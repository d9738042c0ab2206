package com.misano.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MovieDetails
import com.misano.app.data.model.VodMovie
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.components.MetaPill
import com.misano.app.ui.components.ErrorBanner
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvActionButton
import com.misano.app.ui.components.formatDurationMs
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.viewmodel.DetailUiState

/**
 * A movie's details: poster, rating and year, plot and credits, and the actions: play (or resume
 * from the saved position and restart), favourite and, for a downloadable stream, download with
 * its status. [onPlay]'s flag asks to resume from the saved position.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MovieDetailScreen(
    state: DetailUiState<MovieDetails>,
    isFavorite: Boolean,
    watchProgress: WatchProgress?,
    downloadItem: DownloadItem?,
    onBack: () -> Unit,
    onPlay: (VodMovie, Boolean) -> Unit,
    onToggleFav: (VodMovie) -> Unit,
    onDownload: (VodMovie) -> Unit,
) {
    val strings = LocalAppStrings.current
    val tokens = LocalMisaNoThemeTokens.current
    val details = state.data
    val playFocusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current

    BackHandler { onBack() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
    ) {
        SectionTopBar(title = details?.movie?.name ?: strings.movies, onBack = onBack)

        state.error?.let { ErrorBanner(message = it, modifier = Modifier.padding(horizontal = 20.dp)) }

        if (details == null) {
            if (state.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
            return@Column
        }
        val movie = details.movie
        val resumePositionMs = watchProgress?.positionMs?.takeIf { it > 0L }

        // D-pad users land on the first action.
        LaunchedEffect(movie.streamId) {
            if (inputModeManager.inputMode != InputMode.Touch) runCatching { playFocusRequester.requestFocus() }
        }

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Box(
                modifier = Modifier
                    .width(240.dp)
                    .height(340.dp)
                    .clip(tokens.cardShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                val imageUrl = movie.posterUrl.ifBlank { details.backdropUrl }
                if (imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = rememberTvImageRequest(imageUrl, width = 360, height = 510),
                        contentDescription = movie.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Icon(Icons.Rounded.Movie, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(movie.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (movie.rating.isNotBlank()) MetaPill("★ ${movie.rating}")
                    val year = movie.year.ifBlank { details.releaseDate.take(4) }
                    if (year.isNotBlank()) MetaPill(year)
                    if (details.duration.isNotBlank()) MetaPill(details.duration)
                }
                if (state.isLoading) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(strings.loading, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                // Actions
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (resumePositionMs != null) {
                        TvActionButton(
                            label = "${strings.resumeFrom} ${formatDurationMs(resumePositionMs)}",
                            onClick = { onPlay(movie, true) },
                            icon = Icons.Rounded.PlayArrow,
                            focusRequester = playFocusRequester,
                            testTag = "movie_resume_button",
                        )
                        TvActionButton(
                            label = strings.startFromBeginning,
                            onClick = { onPlay(movie, false) },
                            icon = Icons.Rounded.Replay,
                            testTag = "movie_restart_button",
                        )
                    } else {
                        TvActionButton(
                            label = strings.watchNow,
                            onClick = { onPlay(movie, false) },
                            icon = Icons.Rounded.PlayArrow,
                            focusRequester = playFocusRequester,
                            testTag = "movie_play_button",
                        )
                    }
                    TvActionButton(
                        label = if (isFavorite) strings.removeFromFavorites else strings.addToFavorites,
                        onClick = { onToggleFav(movie) },
                        icon = if (isFavorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                        testTag = "movie_favorite_button",
                    )
                    if (movie.isDownloadable()) {
                        // A movie can be downloaded while it has no entry or after a failure;
                        // otherwise the button shows the entry's status.
                        val label = when (downloadItem?.status) {
                            null -> strings.downloadLabel
                            DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING ->
                                "${strings.downloadingLabel} ${((downloadItem?.progressFraction ?: 0f) * 100).toInt()}%"
                            DownloadStatus.PAUSED -> strings.pausedLabel
                            DownloadStatus.COMPLETED -> strings.downloadedLabel
                            DownloadStatus.FAILED -> "${strings.failedLabel} • ${strings.retry}"
                        }
                        TvActionButton(
                            label = label,
                            onClick = { onDownload(movie) },
                            icon = Icons.Rounded.Download,
                            enabled = downloadItem == null || downloadItem.status == DownloadStatus.FAILED,
                            testTag = "movie_download_button",
                        )
                    }
                }

                if (details.plot.isNotBlank()) {
                    Text(details.plot, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                DetailLine(strings.genreLabel, details.genre)
                DetailLine(strings.directorLabel, details.director)
                DetailLine(strings.castLabel, details.cast)
                DetailLine(strings.releaseYear, details.releaseDate)
                DetailLine(strings.durationLabel, details.duration)
            }
        }
    }
}

/** "Label: value", left out when the value is blank. */
@Composable
private fun DetailLine(label: String, value: String) {
    if (value.isBlank()) return
    Text(
        text = "$label: $value",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
