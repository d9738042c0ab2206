/*
 * Writes the auto-reconnect flag into a preferences edit; no other key changes.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys

internal suspend fun setAutoReconnectEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[Keys.AUTO_RECONNECT] = enabled
}
