/*
 * A no-argument callback that marks the episode as last focused and then hands it to the play
 * handler.
 */
package com.misano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.SeriesDetails
import com.misano.app.data.model.SeriesItem

internal class PlayEpisodeAction(
    private val episode: EpisodeItem,
    private val onPlayEpisode: (SeriesItem, EpisodeItem, List<EpisodeItem>, Boolean) -> Unit,
    private val details: SeriesDetails,
    private val currentEpisodes: List<EpisodeItem>,
    private val isLastWatched: Boolean,
    private val lastFocusedEpisodeId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        lastFocusedEpisodeId.value = episode.episodeId
        // The id is written before the handler runs, so it stays set even if the handler throws.
        onPlayEpisode(details.series, episode, currentEpisodes, isLastWatched)
    }
}
