/*
 * Starts playback of a series episode through the view model's player engine, optionally resuming.
 * Progress is looked up by series id, so one record per series holds the last watched episode. The
 * whole season list goes along as the playlist, and a blank episode thumbnail falls back to the
 * series cover.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.EpisodeItem
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.PlaybackRequest
import com.misano.app.data.model.SeriesItem
import com.misano.app.data.model.WatchProgress

private class PlayEpisodeAction(
    private val resume: Boolean,
    private val viewModel: MisaNoViewModel,
    private val series: SeriesItem,
    private val episode: EpisodeItem,
    private val seasonEpisodes: List<EpisodeItem>
) : suspend () -> Unit {

    override suspend fun invoke() {
        val savedEpisodeProgress: WatchProgress? = if (resume) {
            viewModel.repository.getWatchProgress(series.seriesId, MediaType.SERIES)
        } else {
            null
        }
        // A saved position that belongs to a different episode of the series is ignored, so
        // playback starts at zero.
        val startPositionMs = savedEpisodeProgress
            ?.takeIf { it.episodeId == episode.episodeId }
            ?.positionMs
            ?: 0L
        val subtitle = "S${episode.seasonNumber} E${episode.episodeNumber} • ${episode.title}"
        val playerPosterUrl = episode.thumbnailUrl.ifBlank { series.coverUrl }

        viewModel.playerEngine.play(
            PlaybackRequest(
                contentId = episode.episodeId,
                title = series.name,
                subtitle = subtitle,
                streamUrl = episode.streamUrl,
                mediaType = MediaType.SERIES,
                posterUrl = playerPosterUrl,
                startPositionMs = startPositionMs,
                seriesId = series.seriesId,
                seasonNumber = episode.seasonNumber,
                episodeNumber = episode.episodeNumber,
                episodeId = episode.episodeId,
                episodePlaylist = seasonEpisodes
            )
        )
    }
}
