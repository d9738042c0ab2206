package com.misano.app.data.model

import kotlin.ranges.coerceIn

/**
 * A saved playback position (Continue watching). Series keep one record per series under the
 * series id; the episode fields say which episode it was.
 */
data class WatchProgress(
    val contentId: String,
    val mediaType: MediaType,
    val title: String,
    val posterUrl: String,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeId: String,
    val episodeTitle: String,
    val updatedAtMs: Long = System.currentTimeMillis(),
) {
    /** Position over duration, clamped to 0..1; 0 while the duration is unknown. */
    val progressFraction: Float
        get() = if (durationMs > 0L) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
