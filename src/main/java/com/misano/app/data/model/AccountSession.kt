/*
 * Immutable account login state, using either Xtream credentials or an M3U link, plus
 * server-reported status and limits that the derived flags combine.
 */
package com.misano.app.data.model

data class AccountSession(
    val serverUrl: String = "https://streaming.example",
    val username: String = "",
    val password: String = "",
    val connectionMode: ConnectionMode = ConnectionMode.XTREAM_API,
    val m3uUrl: String = "",
    val status: String = "",
    val expiryEpochSeconds: Long? = null,
    val isTrial: Boolean = false,
    val activeConnections: Int = 0,
    val maxConnections: Int = 1,
    val serverProtocol: String = "https",
    val serverPort: String = "",
    val lastSyncEpochMs: Long = 0L,
) {
    val isAuthenticated: Boolean
        get() = when (connectionMode) {
            // Xtream mode needs server, username and password all non-blank.
            ConnectionMode.XTREAM_API -> serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            ConnectionMode.M3U_PLAYLIST -> m3uUrl.isNotBlank()
        }

    val isExpired: Boolean
        get() {
            // An Expired status wins even when no expiry time is set.
            if (status.equals("Expired", ignoreCase = true)) return true
            val exp = expiryEpochSeconds ?: return false
            // A null, zero or negative expiry means no expiry; for example, exp 1000 with now 2000
            // seconds counts as expired.
            if (exp <= 0L) return false
            val now = System.currentTimeMillis() / 1000L
            return now > exp
        }

    /**
     * Also rejects Banned and Disabled status, ignoring case.
     */
    val isActive: Boolean
        get() = isAuthenticated && !isExpired && !status.equals("Banned", ignoreCase = true)
                && !status.equals("Disabled", ignoreCase = true)

    companion object {
        const val DEFAULT_SERVER_URL = "https://streaming.example"
    }
}
