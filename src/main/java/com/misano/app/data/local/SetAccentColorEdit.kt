/*
 * Stores the chosen accent colour in a preferences edit as its id, touching only the ACCENT_COLOR
 * key.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.AppAccentColor

internal suspend fun setAccentColorEdit(prefs: MutablePreferences, accentColor: AppAccentColor) {
    prefs[Keys.ACCENT_COLOR] = accentColor.id
}
