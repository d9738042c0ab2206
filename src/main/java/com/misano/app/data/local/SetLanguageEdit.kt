/*
 * Stores the chosen app language under LANGUAGE in a preferences edit, using its code rather than
 * an id.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.AppLanguage

internal suspend fun setLanguageEdit(prefs: MutablePreferences, language: AppLanguage) {
    prefs[Keys.LANGUAGE] = language.code
}
