/*
 * Stores the remember-credentials flag. When this key is missing, the settings collector treats it
 * as true.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRememberCredentialsPrefs(enabled: Boolean, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.REMEMBER_CREDENTIALS] = enabled
}
