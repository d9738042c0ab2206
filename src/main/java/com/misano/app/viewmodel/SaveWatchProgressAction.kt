/*
 * Writes the current playback position and duration for a request to the repository, copying the
 * request's title, artwork, stream and episode details into a WatchProgress record.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.MediaType
import com.misano.app.data.model.PlaybackRequest
import com.misano.app.data.model.WatchProgress

internal class SaveWatchProgressAction(
    private val request: PlaybackRequest,
    private val viewModel: MisaNoViewModel,
    private val positionMs: Long,
    private val durationMs: Long
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Series progress is keyed by series id, so each series keeps one record that the next
        // episode overwrites; a blank series id falls back to the content id.
        val contentKey = if (request.mediaType == MediaType.SERIES && request.seriesId.isNotBlank()) {
            request.seriesId
        } else {
            request.contentId
        }
        viewModel.repository.saveWatchProgress(
            WatchProgress(
                contentId = contentKey,
                mediaType = request.mediaType,
                title = request.title,
                posterUrl = request.posterUrl,
                streamUrl = request.streamUrl,
                positionMs = positionMs,
                durationMs = durationMs,
                seasonNumber = request.seasonNumber,
                episodeNumber = request.episodeNumber,
                episodeId = request.episodeId,
                episodeTitle = request.subtitle
            )
        )
    }
}
