package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

// Adapted reference: the Job returned by the view model is discarded.
internal class SetAutoReconnectReference(private val receiver: MisaNoViewModel) : Function1<Boolean, Unit> {
    /**
     * Passes the chosen on/off value straight through, and the returned Job is not exposed.
     */
    override fun invoke(enabled: Boolean) {
        receiver.setAutoReconnect(enabled)
    }
}
