/*
 * Adapts removeWatchProgress into a two-argument callback, forwarding the content id and media
 * type in that same order.
 */
package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel

internal class RemoveWatchProgressReference(private val receiver: MisaNoViewModel) : Function2<String, MediaType, Unit> {
    override fun invoke(contentId: String, mediaType: MediaType) {
        receiver.removeWatchProgress(contentId, mediaType)
    }
}
