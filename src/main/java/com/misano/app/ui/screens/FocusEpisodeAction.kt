/*
 * A no-argument callback that, when run, records the given episode's id as the last focused
 * episode.
 */
package com.misano.app.ui.screens

import androidx.compose.runtime.MutableState
import com.misano.app.data.model.EpisodeItem

internal class FocusEpisodeAction(
    private val episode: EpisodeItem,
    private val lastFocusedEpisodeId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        lastFocusedEpisodeId.value = episode.episodeId
    }
}
