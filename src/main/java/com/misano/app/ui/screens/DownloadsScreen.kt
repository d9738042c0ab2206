/*
 * Renders the offline downloads list as a full-screen page: a top bar, an optional playback error
 * banner, then either an empty-state panel or one row per DownloadItem. DownloadsScreen owns the
 * screen-level concerns (back handling, initial focus, list keys) and hands each item to
 * DownloadItemRow along with callbacks already bound to that item's downloadId. DownloadItemRow
 * derives a colour, a status label and a size label from the item's status and byte counts, then
 * lays out a focusable card plus a status-specific action button and an always-present delete
 * button. No download state is held here; every change goes back out through the callbacks, and
 * the screen redraws from the new list it receives.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.misano.app.data.model.DownloadItem
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MediaType
import com.misano.app.ui.components.EmptyStatePanel
import com.misano.app.ui.components.ErrorBanner
import com.misano.app.ui.components.SectionTopBar
import com.misano.app.ui.components.TvActionButton
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.TvIconButton
import com.misano.app.ui.components.formatFileSize
import com.misano.app.ui.components.rememberTvImageRequest
import com.misano.app.ui.i18n.LocalAppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens
import com.misano.app.ui.theme.StatusAmber
import com.misano.app.ui.theme.StatusEmerald

/**
 * Stateless entry point: the caller supplies the current list and reacts to the callbacks. Play
 * receives the whole item, while pause, resume and delete receive only its downloadId. A null or
 * blank playbackErrorMessage hides the banner.
 */
@Composable
fun DownloadsScreen(
    downloads: List<DownloadItem>,
    onBack: () -> Unit,
    onPlayDownloaded: (DownloadItem) -> Unit,
    onPauseDownload: (String) -> Unit,
    onResumeDownload: (String) -> Unit,
    onDeleteDownload: (String) -> Unit,
    playbackErrorMessage: String? = null
) {
    val strings = LocalAppStrings.current
    val inputModeManager = LocalInputModeManager.current
    // Remembered across recompositions so the same requester stays attached to whichever row is at
    // index 0.
    val firstDownloadFocusRequester = remember { FocusRequester() }

    // Routes the system back action to the same onBack the top bar uses, so both exits behave
    // identically.
    BackHandler { onBack() }

    // move focus to the first download when not in touch mode
    LaunchedEffect(downloads.size) {
        // Keyed on downloads.size, so this reruns when items are added or removed but not when
        // only progress or status changes; focus is therefore not pulled back to the top on every
        // progress tick.
        if (downloads.isNotEmpty() && inputModeManager.inputMode != InputMode.Touch) {
            // requestFocus throws if the requester is not yet attached to a composed node, for
            // example before the first row has been laid out; runCatching drops that failure
            // instead of crashing.
            runCatching { firstDownloadFocusRequester.requestFocus() }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionTopBar(
            title = strings.downloads,
            onBack = onBack
        )

        // isNullOrBlank covers both the default null and an empty or whitespace-only message, so
        // neither produces an empty banner.
        if (!playbackErrorMessage.isNullOrBlank()) {
            ErrorBanner(
                message = playbackErrorMessage,
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 6.dp)
                    .testTag(tag = "downloads_playback_error")
            )
        }

        // Both branches use weight(1f) so the panel or list fills whatever height remains below
        // the top bar and the optional banner.
        if (downloads.isEmpty()) {
            EmptyStatePanel(
                icon = Icons.Rounded.Download,
                message = strings.emptyDownloads,
                modifier = Modifier.weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag(tag = "downloads_list"),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // downloadId is the item key, so ids must be unique in the list; a LazyColumn
                // throws on duplicate keys. Stable keys also keep each row's state and focus
                // attached to the same download when the list reorders.
                itemsIndexed(
                    items = downloads,
                    key = { _, item -> item.downloadId }
                ) { index, item ->
                    DownloadItemRow(
                        item = item,
                        focusRequester = if (index == 0) firstDownloadFocusRequester else null,
                        onPlay = { onPlayDownloaded(item) },
                        onPause = { onPauseDownload(item.downloadId) },
                        onResume = { onResumeDownload(item.downloadId) },
                        onDelete = { onDeleteDownload(item.downloadId) }
                    )
                }
            }
        }
    }
}

/**
 * Draws one download. The card click and the side buttons pick different callbacks depending on
 * status, and focusRequester is non-null only for the first row.
 */
@Composable
private fun DownloadItemRow(
    item: DownloadItem,
    focusRequester: FocusRequester? = null,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit
) {
    val strings = LocalAppStrings.current
    val themeTokens = LocalMisaNoThemeTokens.current

    // status-specific color
    val statusColor = when (item.status) {
        // The when expressions here have no else branch, so a new DownloadStatus value will not
        // compile until it is given a colour and a label. QUEUED is deliberately shown like
        // DOWNLOADING.
        DownloadStatus.COMPLETED -> StatusEmerald
        DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> MaterialTheme.colorScheme.primary
        DownloadStatus.PAUSED -> StatusAmber       // amber for paused
        DownloadStatus.FAILED -> MaterialTheme.colorScheme.error
    }
    val statusText = when (item.status) {
        DownloadStatus.COMPLETED -> strings.downloadedLabel
        // The fraction is scaled and truncated, not rounded: a progressFraction of 0.456 gives
        // 45.6, and toInt() turns that into 45, so the label reads with 45%. A queued item shows
        // its percentage the same way.
        DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> "${strings.downloadingLabel} ${(item.progressFraction * 100).toInt()}%"
        DownloadStatus.PAUSED -> strings.pausedLabel
        DownloadStatus.FAILED -> strings.failedLabel
    }

    // compute size label
    val sizeLabel = when {
        // With a known total the label shows both counts, e.g. downloaded and total separated by a
        // slash. If the total is 0 but some bytes have arrived, only the downloaded count is
        // shown. If both are 0 the label is empty and the size text below is skipped.
        item.totalBytes > 0L -> "${item.downloadedBytes.formatFileSize()} / ${item.totalBytes.formatFileSize()}"
        item.downloadedBytes > 0L -> item.downloadedBytes.formatFileSize()
        else -> ""
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Clicking the card plays a completed item and resumes a paused or failed one. While
        // DOWNLOADING or QUEUED the click does nothing, so pausing is only possible through the
        // side button.
        TvFocusableSurface(
            onClick = {
                when (item.status) {
                    DownloadStatus.COMPLETED -> onPlay()
                    DownloadStatus.PAUSED, DownloadStatus.FAILED -> onResume()
                    else -> Unit
                }
            },
            modifier = Modifier.weight(1f),
            shape = themeTokens.cardShape,
            focusRequester = focusRequester,
            focusScale = 1.02f,
            testTag = "download_card_${item.downloadId}"
        ) { _ ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // poster thumbnail with icon fallback
                Box(
                    modifier = Modifier
                        .size(width = 58.dp, height = 78.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank posterUrl falls back to an icon. The requested 128x172 size keeps
                    // the same aspect ratio as the 58x78 dp box (about 0.74), so Crop trims little
                    // of the image.
                    if (item.posterUrl.isNotBlank()) {
                        AsyncImage(
                            model = rememberTvImageRequest(imageUrl = item.posterUrl, width = 128, height = 172),
                            contentDescription = item.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Only MediaType.SERIES gets the TV icon; every other media type falls
                        // back to the movie icon.
                        Icon(
                            imageVector = if (item.mediaType == MediaType.SERIES) Icons.Rounded.Tv else Icons.Rounded.Movie,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // single-line title with ellipsis
                    Text(
                        text = item.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // The subtitle line is omitted entirely when blank, so its 5 dp spacing slot
                    // is not reserved.
                    if (item.subtitle.isNotBlank()) {
                        Text(
                            text = item.subtitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // status + size row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Only the terminal states get a leading glyph. Downloading, queued
                            // and paused items show coloured text alone.
                            when (item.status) {
                                DownloadStatus.COMPLETED -> Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(15.dp), tint = statusColor)
                                DownloadStatus.FAILED -> Icon(Icons.Rounded.ErrorOutline, contentDescription = null, modifier = Modifier.size(15.dp), tint = statusColor)
                                else -> Unit
                            }
                            Text(
                                text = statusText,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = statusColor
                            )
                        }
                        // size with separator dot
                        if (sizeLabel.isNotBlank()) {
                            Text(
                                text = "\u2022 $sizeLabel",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // progress bar
                    if (item.status == DownloadStatus.DOWNLOADING || item.status == DownloadStatus.PAUSED) {
                        // Shown for DOWNLOADING and PAUSED only, so a queued item has a percentage
                        // label but no bar. The lambda form of progress reads the fraction at draw
                        // time rather than during composition.
                        LinearProgressIndicator(
                            progress = { item.progressFraction },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp)),
                            color = statusColor,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    }
                    // error message for failed downloads
                    if (item.status == DownloadStatus.FAILED && item.errorMessage.isNotBlank()) {
                        // Only failed items with a non-blank message show this text, capped at two
                        // lines so a long error cannot stretch the row.
                        Text(
                            text = item.errorMessage,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        // action buttons
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each status gets exactly one primary action, tagged with the downloadId so tests can
            // find it per row. Retry on a failed item calls the same onResume callback as resume
            // on a paused one.
            when (item.status) {
                DownloadStatus.COMPLETED -> TvActionButton(
                    label = strings.playOfflineLabel,
                    icon = Icons.Rounded.PlayArrow,
                    onClick = onPlay,
                    primary = true,
                    testTag = "download_play_${item.downloadId}"
                )
                DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED -> TvIconButton(
                    icon = Icons.Rounded.Pause,
                    contentDescription = strings.pauseLabel,
                    onClick = onPause,
                    tag = "download_pause_${item.downloadId}"
                )
                DownloadStatus.PAUSED -> TvIconButton(
                    icon = Icons.Rounded.PlayArrow,
                    contentDescription = strings.resumeLabel,
                    onClick = onResume,
                    tint = MaterialTheme.colorScheme.primary,
                    tag = "download_resume_${item.downloadId}"
                )
                DownloadStatus.FAILED -> TvIconButton(
                    icon = Icons.Rounded.Refresh,
                    contentDescription = strings.retry,
                    onClick = onResume,
                    tint = StatusAmber,
                    tag = "download_retry_${item.downloadId}"
                )
            }
            // The delete button is outside the status switch, so it appears for every status,
            // including items still downloading or queued.
            TvIconButton(
                icon = Icons.Rounded.DeleteOutline,
                contentDescription = strings.deleteLabel,
                onClick = onDelete,
                tint = MaterialTheme.colorScheme.error,
                tag = "download_delete_${item.downloadId}"
            )
        }
    }
}
