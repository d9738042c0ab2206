/*
 * Removes stored credentials and account state from a preferences edit, leaving the server URL,
 * connection mode, protocol, port and remember-credentials flag in place.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys

internal suspend fun clearSessionEdit(prefs: MutablePreferences) {
    prefs.remove(Keys.USERNAME)
    prefs.remove(Keys.PASSWORD)
    prefs.remove(Keys.M3U_URL)
    prefs.remove(Keys.ACCOUNT_STATUS)
    prefs.remove(Keys.EXPIRY_EPOCH)
    prefs.remove(Keys.IS_TRIAL)
    prefs.remove(Keys.ACTIVE_CONN)
    prefs.remove(Keys.MAX_CONN)
    prefs.remove(Keys.LAST_SYNC_MS)
}
