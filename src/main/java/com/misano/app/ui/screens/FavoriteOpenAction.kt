/*
 * Binds one favorite to the open callback, so invoking it opens that exact item.
 */
package com.misano.app.ui.screens

import com.misano.app.data.local.FavoriteEntity

internal class FavoriteOpenAction(
    private val onOpenFavorite: (FavoriteEntity) -> Unit,
    private val item: FavoriteEntity
) : () -> Unit {
    override fun invoke() {
        onOpenFavorite(item)
    }
}
