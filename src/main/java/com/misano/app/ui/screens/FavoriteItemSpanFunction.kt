package com.misano.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.internal.Lambda

/** Maps a grid index to the span of the item at that index. */
class FavoriteItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Lambda<GridItemSpan>(2), (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The grid passes only an index, so the span is taken from the element at that index. An
        // out-of-range index throws.
        return span(scope, items[index])
    }
}
