/*
 * Exposes toggleSeriesFavorite on one held view model as a callback that takes a SeriesItem.
 */
package com.misano.app.ui

import com.misano.app.data.model.SeriesItem
import com.misano.app.viewmodel.MisaNoViewModel

internal class ToggleSeriesFavoriteReference(private val receiver: MisaNoViewModel) : Function1<SeriesItem, Unit> {
    override fun invoke(series: SeriesItem) {
        receiver.toggleSeriesFavorite(series)
    }
}
