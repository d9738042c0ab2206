/*
 * Holds M3uParser output: live and VOD categories in first-seen order, with their items in
 * playlist order.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.CategoryItem
import com.misano.app.data.model.LiveChannel
import com.misano.app.data.model.VodMovie

data class ParsedM3uPlaylist(
    val liveCategories : List<CategoryItem>,
    val liveChannels   : List<LiveChannel>,
    val vodCategories  : List<CategoryItem>,
    val vodMovies      : List<VodMovie>
)
