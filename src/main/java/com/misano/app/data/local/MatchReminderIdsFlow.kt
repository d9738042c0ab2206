/*
 * Exposes the preferences flow as a flow of reminder ID sets.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MatchReminderIdsFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collection starts a fresh upstream collection through a new
        // MatchReminderIdsCollector.
        flow.collect(MatchReminderIdsCollector(collector))
    }
}
