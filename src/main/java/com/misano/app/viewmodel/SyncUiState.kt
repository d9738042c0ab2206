/*
 * Sync state with a syncing flag, a message and error text; the server counts as connected by
 * default.
 */
package com.misano.app.viewmodel

data class SyncUiState(
    val isSyncing: Boolean = false,
    val isServerConnected: Boolean = true,
    val message: String? = null,
    val error: String? = null,
)
