/*
 * Exposes toggleMovieFavorite on one held view model as a callback that takes a VodMovie.
 */
package com.misano.app.ui

import com.misano.app.data.model.VodMovie
import com.misano.app.viewmodel.MisaNoViewModel

internal class ToggleMovieFavoriteReference(private val receiver: MisaNoViewModel) : Function1<VodMovie, Unit> {
    override fun invoke(movie: VodMovie) {
        receiver.toggleMovieFavorite(movie)
    }
}
