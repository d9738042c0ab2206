package com.misano.app.ui

import com.misano.app.data.model.LiveChannel
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleLiveFavoriteReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "toggleLiveFavorite", "toggleLiveFavorite(Lcom/misano/app/data/model/LiveChannel;)V", 0), Function1<LiveChannel, Unit> {
    /**
     * Arity 1 and the LiveChannel descriptor must stay in step with toggleLiveFavorite's parameter
     * list.
     */
    override fun invoke(p0: LiveChannel) {
        (receiver as MisaNoViewModel).toggleLiveFavorite(p0)
    }
}
