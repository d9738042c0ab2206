/*
 * Extracts the stored match reminder ID set from each preferences snapshot.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MatchReminderIdsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no set is stored, an empty set is emitted, never null.
        collector.emit(value[PreferencesRepository.Keys.MATCH_REMINDER_IDS] ?: emptySet())
    }
}
