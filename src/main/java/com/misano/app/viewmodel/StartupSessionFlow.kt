/*
 * Turns a flow of account sessions into startup states by collecting the upstream through
 * SessionStateCollector, so each session arrives as Ready.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.AccountSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartupSessionFlow(
    private val upstream: Flow<AccountSession>
) : Flow<StartupSessionState> {

    override suspend fun collect(collector: FlowCollector<StartupSessionState>) {
        upstream.collect(SessionStateCollector(collector))
    }
}
