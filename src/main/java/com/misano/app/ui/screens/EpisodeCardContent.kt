/*
 * Builds the inside of one episode row as a lambda that the caller runs in a BoxScope, laying out
 * left to right a numbered badge, a title line, an optional plot, an optional duration and a play
 * icon. Every value comes from the arguments captured when the lambda is made. The Boolean the
 * caller passes on each call is discarded, so the content looks the same whatever it is.
 */
package com.misano.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.WatchProgress
import com.misano.app.ui.components.MetaPill
import com.misano.app.ui.components.TvFocusableSurface
import com.misano.app.ui.components.TvIconButton
import com.misano.app.ui.components.formatDurationMs
import com.misano.app.ui.i18n.AppStrings
import com.misano.app.ui.theme.LocalMisaNoThemeTokens

// Content shown inside the focusable surface of one episode row.
private fun episodeCardContent(
    episode: EpisodeItem,
    strings: AppStrings,
    isLastWatched: Boolean,
    watchProgress: WatchProgress?,
): @Composable BoxScope.(Boolean) -> Unit = { _ ->
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Theme tokens are read inside the composable lambda, because a CompositionLocal can only
        // be read during composition, not in the plain outer function.
        val tokens = LocalMisaNoThemeTokens.current
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(tokens.badgeShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The number is shown as plain digits, so episode 3 reads "3".
            Text(
                text = episode.episodeNumber.toString(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Weight 1 gives this column all the width the badge, duration and icon leave, so long
        // text shrinks here while they keep their natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With fill set to false, a long title shrinks and ends in an ellipsis to make
                // room for the pill, while a short title keeps its own width so the pill sits
                // right after it.
                Text(
                    text = episode.title,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The pill needs both the last-watched flag and a progress record, and shows the
                // label, a bullet and the position formatted from milliseconds.
                if (isLastWatched && watchProgress != null) {
                    MetaPill("${strings.lastWatched} • ${formatDurationMs(watchProgress.positionMs)}")
                }
            }
            // A plot that is empty or only whitespace is skipped, so no blank line takes up space.
            if (episode.plot.isNotBlank()) {
                Text(
                    text = episode.plot,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // The duration string is shown exactly as stored, unlike the watch position, which is
        // formatted from milliseconds.
        if (episode.duration.isNotBlank()) {
            Text(
                text = episode.duration,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Icon(
            imageVector = Icons.Rounded.PlayArrow,
            contentDescription = strings.playEpisode,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * One episode row of the series detail: a focusable card that plays the episode (resuming when it
 * is the last watched one) and, for a downloadable episode, a download button beside it. Focus
 * records the episode in [lastFocusedEpisodeId]; only the card of [focusEpisodeId] holds the
 * list's focus requester.
 */
@Composable
internal fun EpisodeCardItem(
    episode: EpisodeItem,
    watchProgress: WatchProgress?,
    targetEpisodeFocusRequester: FocusRequester,
    lastFocusedEpisodeId: MutableState<String?>,
    onPlayEpisode: (SeriesItem, EpisodeItem, List<EpisodeItem>, Boolean) -> Unit,
    details: SeriesDetails,
    allEpisodes: List<EpisodeItem>,
    strings: AppStrings,
    onDownloadEpisode: (SeriesItem, EpisodeItem) -> Unit,
    focusEpisodeId: String?
) {
    val isLastWatched = watchProgress != null && watchProgress.episodeId == episode.episodeId
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvFocusableSurface(
            onClick = PlayEpisodeAction(episode, onPlayEpisode, details, allEpisodes, isLastWatched, lastFocusedEpisodeId),
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { if (it.isFocused) FocusEpisodeAction(episode, lastFocusedEpisodeId).invoke() },
            shape = LocalMisaNoThemeTokens.current.cardShape,
            focusRequester = if (episode.episodeId == focusEpisodeId) targetEpisodeFocusRequester else null,
            testTag = "episode_card_${episode.episodeId}",
            content = episodeCardContent(episode, strings, isLastWatched, watchProgress),
        )
        if (episode.isDownloadable) {
            TvIconButton(
                icon = Icons.Rounded.Download,
                contentDescription = strings.downloadLabel,
                onClick = { onDownloadEpisode(details.series, episode) },
                tag = "episode_download_${episode.episodeId}",
            )
        }
    }
}
