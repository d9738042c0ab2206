package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadChannelEpgReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "loadChannelEpg", "loadChannelEpg(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Unlike loadChannelEpgIfActive, this passes the id through without checking for blank values.
     */
    override fun invoke(p0: String) {
        (receiver as MisaNoViewModel).loadChannelEpg(p0)
    }
}
