package com.misano.app.ui

import com.misano.app.data.model.VodMovie
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadMovieReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "downloadMovie", "downloadMovie(Lcom/misano/app/data/model/VodMovie;)V", 0), Function1<VodMovie, Unit> {
    /**
     * Returns Unit, as its descriptor states, so callers get no result back from downloadMovie.
     */
    override fun invoke(p0: VodMovie) {
        (receiver as MisaNoViewModel).downloadMovie(p0)
    }
}
