/*
 * Holds one live channel's ids, name, category, logo and stream URL; guide id and number default
 * to empty and 0.
 */
package com.misano.app.data.model

data class LiveChannel(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val logoUrl: String,
    val streamUrl: String,
    val epgChannelId: String = "",
    val streamNumber: Int = 0
)
