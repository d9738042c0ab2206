package com.misano.app.ui

import com.misano.app.data.model.BufferProfile
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference: the Job returned by the view model is discarded.
internal class SetBufferProfileReference(receiver: MisaNoViewModel) : AdaptedFunctionReference(1, receiver, MisaNoViewModel::class.java, "setBufferProfile", "setBufferProfile(Lcom/misano/app/data/model/BufferProfile;)Lkotlinx/coroutines/Job;", 8), Function1<BufferProfile, Unit> {
    /**
     * Returns Unit, so callers cannot tell when the Job from setBufferProfile completes or whether
     * it failed.
     */
    override fun invoke(p0: BufferProfile) {
        (receiver as MisaNoViewModel).setBufferProfile(p0)
    }
}
