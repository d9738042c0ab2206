package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RemoveWatchProgressReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(2, receiver, MisaNoViewModel::class.java, "removeWatchProgress", "removeWatchProgress(Ljava/lang/String;Lcom/misano/app/data/model/MediaType;)V", 0), Function2<String, MediaType, Unit> {
    /**
     * Same shape as RemoveFavoriteReference: an id plus a MediaType, forwarded in order to
     * removeWatchProgress.
     */
    override fun invoke(p0: String, p1: MediaType) {
        (receiver as MisaNoViewModel).removeWatchProgress(p0, p1)
    }
}
