package com.misano.app.ui.components

import java.util.Locale

/**
 * A playback position as "H:MM:SS", or "MM:SS" under an hour. Negative values count as zero.
 * Latin digits in every language, as the players show them.
 */
fun formatDurationMs(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}

/** A byte count as "512 B", "1.5 KB", "12.3 MB" or "1.2 GB" (1024 steps). */
fun Long.formatFileSize(): String {
    if (this < 1024L) return "${coerceAtLeast(0L)} B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
