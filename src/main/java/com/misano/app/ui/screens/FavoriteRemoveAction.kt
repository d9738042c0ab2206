/*
 * Binds a favorite and a media type to the remove callback; invoking it passes the favorite's
 * contentId with the type given here.
 */
package com.misano.app.ui.screens

import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.model.MediaType

internal class FavoriteRemoveAction(
    private val onRemoveFavorite: (String, MediaType) -> Unit,
    private val item: FavoriteEntity,
    private val type: MediaType
) : () -> Unit {
    override fun invoke() {
        onRemoveFavorite(item.contentId, type)
    }
}
