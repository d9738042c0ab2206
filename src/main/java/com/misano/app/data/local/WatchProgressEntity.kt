/*
 * Room row holding playback position and duration for one item, plus episode details and last
 * update time.
 */
package com.misano.app.data.local

import androidx.room.Entity

/**
 * Composite key, so saving the same contentId and mediaType pair replaces one row.
 */
@Entity(tableName = "watch_progress", primaryKeys = ["contentId", "mediaType"])
data class WatchProgressEntity(
    val contentId: String,
    val mediaType: String,
    val title: String,
    val posterUrl: String,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeId: String,
    val episodeTitle: String,
    val updatedAtMs: Long,
)
