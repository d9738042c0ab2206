/*
 * Sets the dark-mode flag in a preferences edit, leaving accent and style alone.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys

internal suspend fun setDarkModeEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[Keys.DARK_MODE] = enabled
}
