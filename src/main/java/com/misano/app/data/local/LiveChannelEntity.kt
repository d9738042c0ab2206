/*
 * Room row for one live channel, keyed by streamId, that refers to its category through
 * categoryId.
 */
package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite indexes on categoryId and name speed queries that filter on either column.
 */
@Entity(
    tableName = "live_channels",
    indices = [Index(value = ["categoryId"]), Index(value = ["name"])],
)
data class LiveChannelEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val categoryId: String,
    val logoUrl: String,
    val streamUrl: String,
    val epgChannelId: String,
    val streamNumber: Int,
)
