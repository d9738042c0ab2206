/*
 * Writes whether the player should open fullscreen by default into DEFAULT_FULLSCREEN of a
 * preferences edit.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys

internal suspend fun setDefaultFullscreenPlayerEdit(prefs: MutablePreferences, enabled: Boolean) {
    prefs[Keys.DEFAULT_FULLSCREEN] = enabled
}
