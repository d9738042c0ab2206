/*
 * Maps each preferences snapshot to an AccountSession and forwards it to the downstream collector.
 * AccountSessionFlow hands every upstream snapshot to one instance of it. Encrypted text fields go
 * through the repository's cryptoManager, and absent keys fall back to fixed defaults.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.misano.app.data.model.AccountSession
import com.misano.app.data.model.ConnectionMode
import kotlinx.coroutines.flow.FlowCollector

class AccountSessionCollector(private val collector: FlowCollector<AccountSession>, private val repository: PreferencesRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or blank decrypted server URL becomes AccountSession.DEFAULT_SERVER_URL, while
        // a missing username, password or M3U URL becomes an empty string. Absent counters default
        // to 0 active and 1 maximum connection, the protocol to "https", and lastSyncEpochMs to 0.
        // expiryEpochSeconds stays null.
        collector.emit(
            AccountSession(
                // Stored credentials are encrypted; only present values are decrypted
                serverUrl = value[PreferencesRepository.Keys.SERVER_URL]?.let { repository.cryptoManager.decrypt(it) }.orEmpty().ifBlank { AccountSession.DEFAULT_SERVER_URL },
                username = value[PreferencesRepository.Keys.USERNAME]?.let { repository.cryptoManager.decrypt(it) }.orEmpty(),
                password = value[PreferencesRepository.Keys.PASSWORD]?.let { repository.cryptoManager.decrypt(it) }.orEmpty(),
                connectionMode = ConnectionMode.fromId(value[PreferencesRepository.Keys.CONNECTION_MODE]),
                m3uUrl = value[PreferencesRepository.Keys.M3U_URL]?.let { repository.cryptoManager.decrypt(it) }.orEmpty(),
                status = value[PreferencesRepository.Keys.ACCOUNT_STATUS].orEmpty(),
                expiryEpochSeconds = value[PreferencesRepository.Keys.EXPIRY_EPOCH],
                isTrial = value[PreferencesRepository.Keys.IS_TRIAL] ?: false,
                activeConnections = value[PreferencesRepository.Keys.ACTIVE_CONN] ?: 0,
                maxConnections = value[PreferencesRepository.Keys.MAX_CONN] ?: 1,
                serverProtocol = value[PreferencesRepository.Keys.SERVER_PROTOCOL] ?: "https",
                serverPort = value[PreferencesRepository.Keys.SERVER_PORT] ?: "",
                lastSyncEpochMs = value[PreferencesRepository.Keys.LAST_SYNC_MS] ?: 0L
            )
        )
    }
}
