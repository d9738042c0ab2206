/*
 * Sealed startup state, either Loading or Ready with an account session, so a when over it needs
 * only these two cases.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.AccountSession

sealed interface StartupSessionState {
    data object Loading : StartupSessionState
    data class Ready(val session: AccountSession) : StartupSessionState
}
