package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A recently watched live channel: one row per channel, watchedAtMs is the time it was last played.
 */
@Entity(
    tableName = "recent_channels",
    indices = [Index(value = ["watchedAtMs"])],
)
data class RecentChannelEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val categoryId: String,
    val logoUrl: String,
    val streamUrl: String,
    val epgChannelId: String,
    val streamNumber: Int,
    val watchedAtMs: Long,
)
