package com.misano.app.ui

import com.misano.app.data.model.VodMovie
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleMovieFavoriteReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "toggleMovieFavorite", "toggleMovieFavorite(Lcom/misano/app/data/model/VodMovie;)V", 0), Function1<VodMovie, Unit> {
    /**
     * Passes the whole VodMovie through unchanged, and the reference keeps no state besides its
     * receiver.
     */
    override fun invoke(p0: VodMovie) {
        (receiver as MisaNoViewModel).toggleMovieFavorite(p0)
    }
}
