package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel

internal class RemoveFavoriteReference(private val receiver: MisaNoViewModel) : Function2<String, MediaType, Unit> {
    /**
     * Both the id and its MediaType are forwarded in that order, matching removeFavorite's two
     * parameters.
     */
    override fun invoke(contentId: String, mediaType: MediaType) {
        receiver.removeFavorite(contentId, mediaType)
    }
}
