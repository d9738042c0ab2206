package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel

internal class RemoveFavoriteReference(private val receiver: MisaNoViewModel) : Function2<String, MediaType, Unit> {
    /**
     * Both the id and its MediaType are forwarded in that order, matching removeFavorite's two
     * parameters.
     */
    override fun invoke(p0: String, p1: MediaType) {
        (receiver as MisaNoViewModel).removeFavorite(p0, p1)
    }
}
