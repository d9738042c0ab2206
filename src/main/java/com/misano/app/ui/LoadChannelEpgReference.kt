/*
 * Exposes loadChannelEpg on one view model as a callback taking a stream id.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class LoadChannelEpgReference(private val receiver: MisaNoViewModel) : Function1<String, Unit> {
    override fun invoke(streamId: String) {
        receiver.loadChannelEpg(streamId)
    }
}
