/*
 * Wraps each incoming account session in StartupSessionState.Ready and passes it straight on to
 * the downstream collector.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.AccountSession
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector(
    private val downstream: FlowCollector<StartupSessionState>
) : FlowCollector<AccountSession> {

    override suspend fun emit(value: AccountSession) {
        downstream.emit(StartupSessionState.Ready(session = value))
    }
}
