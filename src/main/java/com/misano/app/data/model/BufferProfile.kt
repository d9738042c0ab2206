/*
 * Named playback buffer presets, each pairing a storage id with millisecond thresholds.
 */
package com.misano.app.data.model

enum class BufferProfile(
    val id: String,
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int
) {
    FAST_START("fast", 10000, 30000, 1200, 2500),
    BALANCED("balanced", 20000, 50000, 2000, 4000),
    HIGH_STABILITY("stable", 30000, 65000, 3000, 5000);

    companion object {
        /**
         * Null or unknown ids resolve to BALANCED, so fromId("x") yields the 20000/50000 ms
         * limits.
         */
        fun fromId(id: String?): BufferProfile = entries.firstOrNull { it.id == id } ?: BALANCED
    }
}
