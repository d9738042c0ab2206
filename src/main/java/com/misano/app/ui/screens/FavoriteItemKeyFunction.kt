package com.misano.app.ui.screens

import kotlin.jvm.internal.Lambda

/** Maps a grid index to the key of the item at that index. */
class FavoriteItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
