package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A stored movie of the catalogue; streamUrl is the playable URL built at sync time.
 */
@Entity(
    tableName = "vod_movies",
    indices = [Index(value = ["categoryId"]), Index(value = ["name"])],
)
data class VodMovieEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val categoryId: String,
    val posterUrl: String,
    val rating: String,
    val year: String,
    val containerExtension: String,
    val streamUrl: String,
    val addedTimestamp: Long,
)
