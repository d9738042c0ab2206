/*
 * Immutable snapshot of an app-update flow's download progress, error and permission needs.
 */
package com.misano.app.data.model

data class AppUpdateUiState(
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val errorMessage: String? = null,
    val isDismissed: Boolean = false,
    val needsUnknownSourcesPermission: Boolean = false
)
