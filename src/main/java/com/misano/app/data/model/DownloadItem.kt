/*
 * Records one download's metadata, file locations, byte counts and status, and derives the
 * completed fraction from the byte counts.
 */
package com.misano.app.data.model

import kotlin.ranges.coerceIn

data class DownloadItem(
    val downloadId: String,
    val contentId: String,
    val mediaType: MediaType,
    val title: String,
    val subtitle: String,
    val posterUrl: String,
    val sourceUrl: String,
    val localFilePath: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val status: DownloadStatus,
    val errorMessage: String = "",
    val updatedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Example: 250 of 1000 bytes gives 0.25, and a downloaded count above the total clamps to 1.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            // An unknown or zero total gives 0.
            0f
        }
}
