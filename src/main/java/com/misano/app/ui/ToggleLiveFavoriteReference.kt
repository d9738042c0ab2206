package com.misano.app.ui

import com.misano.app.data.model.LiveChannel
import com.misano.app.viewmodel.MisaNoViewModel

internal class ToggleLiveFavoriteReference(private val receiver: MisaNoViewModel) : Function1<LiveChannel, Unit> {
    /**
     * Arity 1 and the LiveChannel parameter must stay in step with toggleLiveFavorite's parameter
     * list.
     */
    override fun invoke(channel: LiveChannel) {
        receiver.toggleLiveFavorite(channel)
    }
}
