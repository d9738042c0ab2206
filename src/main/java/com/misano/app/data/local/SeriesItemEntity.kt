package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stored series of the catalogue; its seasons and episodes are fetched on demand, not stored.
 */
@Entity(
    tableName = "series_items",
    indices = [Index(value = ["categoryId"]), Index(value = ["name"])],
)
data class SeriesItemEntity(
    @PrimaryKey val seriesId: String,
    val name: String,
    val categoryId: String,
    val coverUrl: String,
    val plot: String,
    val rating: String,
    val releaseDate: String,
    val genre: String,
)
