/*
 * Room row for one download, keyed by downloadId, with display metadata, source and local paths,
 * byte progress and status text.
 */
package com.misano.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val downloadId: String,
    val contentId: String,
    val mediaType: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String,
    val sourceUrl: String,
    val localFilePath: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val status: String,
    val errorMessage: String,
    val updatedAtMs: Long,
)
