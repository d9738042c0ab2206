package com.misano.app.ui

import com.misano.app.data.model.BufferProfile
import com.misano.app.viewmodel.MisaNoViewModel

// Adapted reference: the Job returned by the view model is discarded.
internal class SetBufferProfileReference(private val receiver: MisaNoViewModel) : Function1<BufferProfile, Unit> {
    /**
     * Returns Unit, so callers cannot tell when the Job from setBufferProfile completes or whether
     * it failed.
     */
    override fun invoke(profile: BufferProfile) {
        receiver.setBufferProfile(profile)
    }
}
