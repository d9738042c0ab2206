/*
 * Starts the view model's background sync on open only for an authenticated, unexpired session;
 * any other session leads to no call.
 */
package com.misano.app.ui

import androidx.compose.runtime.State
import com.misano.app.data.model.AccountSession
import com.misano.app.viewmodel.MisaNoViewModel

internal fun triggerSyncWhenAuthenticated(
    viewModel: MisaNoViewModel,
    session: State<AccountSession>
) {
    if (session.value.isAuthenticated && !session.value.isExpired) {
        viewModel.triggerBackgroundSyncOnOpen()
    }
}
