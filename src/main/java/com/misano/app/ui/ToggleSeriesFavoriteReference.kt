package com.misano.app.ui

import com.misano.app.data.model.SeriesItem
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleSeriesFavoriteReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(1, receiver, MisaNoViewModel::class.java, "toggleSeriesFavorite", "toggleSeriesFavorite(Lcom/misano/app/data/model/SeriesItem;)V", 0), Function1<SeriesItem, Unit> {
    /**
     * Bound to the receiver given at construction, so every call goes to that same view model.
     */
    override fun invoke(p0: SeriesItem) {
        (receiver as MisaNoViewModel).toggleSeriesFavorite(p0)
    }
}
