/*
 * Starts movie playback through the view model's player engine, building the request from the
 * movie's own fields and using the year as the subtitle.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.MediaType
import com.misano.app.data.model.PlaybackRequest
import com.misano.app.data.model.VodMovie

private class PlayMovieAction(
    private val resume: Boolean,
    private val viewModel: MisaNoViewModel,
    private val movie: VodMovie
) : suspend () -> Unit {

    override suspend fun invoke() {
        // When resuming, the position saved under the movie's stream id is used; without resume,
        // or with nothing saved, playback starts at zero.
        val savedProgress = if (resume) viewModel.repository.getWatchProgress(movie.streamId, MediaType.MOVIE) else null
        viewModel.playerEngine.play(
            PlaybackRequest(
                contentId = movie.streamId,
                title = movie.name,
                subtitle = movie.year,
                streamUrl = movie.streamUrl,
                mediaType = MediaType.MOVIE,
                posterUrl = movie.posterUrl,
                startPositionMs = savedProgress?.positionMs ?: 0L
            )
        )
    }
}
