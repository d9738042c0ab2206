/*
 * Room row for one favorite, keyed by contentId and mediaType together, so one contentId may
 * appear once per mediaType.
 */
package com.misano.app.data.local

import androidx.room.Entity

@Entity(tableName = "favorites", primaryKeys = ["contentId", "mediaType"])
data class FavoriteEntity(
    val contentId: String,
    val mediaType: String,
    val title: String,
    val posterUrl: String,
    val categoryId: String,
    val extraUrl: String,
    val containerExtension: String,
    val addedAtMs: Long,
)
