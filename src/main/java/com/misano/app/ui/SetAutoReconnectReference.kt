package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference: the Job returned by the view model is discarded.
internal class SetAutoReconnectReference(receiver: MisaNoViewModel) : AdaptedFunctionReference(1, receiver, MisaNoViewModel::class.java, "setAutoReconnect", "setAutoReconnect(Z)Lkotlinx/coroutines/Job;", 8), Function1<Boolean, Unit> {
    /**
     * Passes the chosen on/off value straight through, and the returned Job is not exposed.
     */
    override fun invoke(p0: Boolean) {
        (receiver as MisaNoViewModel).setAutoReconnect(p0)
    }
}
