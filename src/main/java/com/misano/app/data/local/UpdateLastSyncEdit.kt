/*
 * Builds an edit lambda that records the last sync time in milliseconds.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateLastSyncEdit(epochMs: Long): suspend MutablePreferences.() -> Unit {
    return {
        this[PreferencesRepository.Keys.LAST_SYNC_MS] = epochMs
    }
}
