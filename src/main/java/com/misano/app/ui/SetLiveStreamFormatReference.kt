package com.misano.app.ui

import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference: the Job returned by the view model is discarded.
internal class SetLiveStreamFormatReference(receiver: MisaNoViewModel) : AdaptedFunctionReference(1, receiver, MisaNoViewModel::class.java, "setLiveStreamFormat", "setLiveStreamFormat(Lcom/misano/app/data/model/LiveStreamFormat;)Lkotlinx/coroutines/Job;", 8), Function1<LiveStreamFormat, Unit> {
    /**
     * The receiver is cast back to MisaNoViewModel, and the descriptor string must name this same
     * method and return type.
     */
    override fun invoke(p0: LiveStreamFormat) {
        (receiver as MisaNoViewModel).setLiveStreamFormat(p0)
    }
}
