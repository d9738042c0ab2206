package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RemoveFavoriteReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(2, receiver, MisaNoViewModel::class.java, "removeFavorite", "removeFavorite(Ljava/lang/String;Lcom/misano/app/data/model/MediaType;)V", 0), Function2<String, MediaType, Unit> {
    /**
     * Both the id and its MediaType are forwarded in that order, matching the two-argument
     * descriptor.
     */
    override fun invoke(p0: String, p1: MediaType) {
        (receiver as MisaNoViewModel).removeFavorite(p0, p1)
    }
}
