/*
 * Writes an account session into a preferences edit. The server URL is always encrypted through
 * the repository's cryptoManager. Username, password and M3U URL are encrypted and stored only
 * when persistCredentials is true; otherwise those keys are removed.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.AccountSession

internal suspend fun saveSessionEdit(prefs: MutablePreferences, persistCredentials: Boolean, repository: PreferencesRepository, session: AccountSession) {
    prefs[Keys.REMEMBER_CREDENTIALS] = persistCredentials
    prefs[Keys.SERVER_URL] = repository.cryptoManager.encrypt(session.serverUrl)
    // Credentials are only kept (encrypted) when the user asked to remember them.
    if (persistCredentials) {
        prefs[Keys.USERNAME] = repository.cryptoManager.encrypt(session.username)
        prefs[Keys.PASSWORD] = repository.cryptoManager.encrypt(session.password)
        prefs[Keys.M3U_URL] = repository.cryptoManager.encrypt(session.m3uUrl)
    } else {
        prefs.remove(Keys.USERNAME)
        prefs.remove(Keys.PASSWORD)
        prefs.remove(Keys.M3U_URL)
    }
    prefs[Keys.CONNECTION_MODE] = session.connectionMode.id
    prefs[Keys.ACCOUNT_STATUS] = session.status
    // A null expiry removes the key, so an expiry from an earlier save does not survive.
    session.expiryEpochSeconds?.let { prefs[Keys.EXPIRY_EPOCH] = it } ?: prefs.remove(Keys.EXPIRY_EPOCH)
    prefs[Keys.IS_TRIAL] = session.isTrial
    prefs[Keys.ACTIVE_CONN] = session.activeConnections
    prefs[Keys.MAX_CONN] = session.maxConnections
    prefs[Keys.SERVER_PROTOCOL] = session.serverProtocol
    prefs[Keys.SERVER_PORT] = session.serverPort
    // A zero or negative sync time leaves any earlier LAST_SYNC_MS value in place instead of
    // overwriting it.
    if (session.lastSyncEpochMs > 0L) prefs[Keys.LAST_SYNC_MS] = session.lastSyncEpochMs
}
