/*
 * Holds a channel's current and next EPG entries and derives how far the current programme has
 * run.
 */
package com.misano.app.data.model

import kotlin.ranges.coerceIn

data class ChannelEpgInfo(
    val streamId: String,
    val currentProgram: EpgProgram? = null,
    val nextProgram: EpgProgram? = null,
    val fetchedAtMs: Long = System.currentTimeMillis(),
) {
    fun progressFraction(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Float {
        val current = currentProgram ?: return 0f
        val total = current.endEpochSeconds - current.startEpochSeconds
        // A zero or negative duration, such as both times left at 0, gives 0 instead of dividing
        // by zero.
        if (total <= 0L) return 0f
        val elapsed = nowEpochSeconds - current.startEpochSeconds
        // Example: start 1000, end 2000, now 1500 gives 0.5; times outside that span clamp to 0 or
        // 1.
        return (elapsed.toFloat() / total).coerceIn(0f, 1f)
    }

    val hasAnyProgram: Boolean get() = currentProgram != null || nextProgram != null
}
