package com.misano.app.ui

import com.misano.app.data.model.VodMovie
import com.misano.app.viewmodel.MisaNoViewModel

internal class DownloadMovieReference(private val receiver: MisaNoViewModel) : Function1<VodMovie, Unit> {
    /**
     * Returns Unit, as downloadMovie does, so callers get no result back from it.
     */
    override fun invoke(movie: VodMovie) {
        receiver.downloadMovie(movie)
    }
}
