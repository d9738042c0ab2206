/*
 * Holds player buffering durations in milliseconds; only backBufferMs has a default, 5,000.
 */
package com.misano.app.player

data class BufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val backBufferMs: Int = 5_000
)
