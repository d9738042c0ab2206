/*
 * Adds or removes a single match id in the stored reminder id set and leaves the other ids
 * untouched.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMatchReminderEnabledPrefs(enabled: Boolean, matchId: String, prefs: MutablePreferences) {
    // The code edits a mutable copy, and a missing key starts as an empty set. Adding an id that
    // is already present, or removing one that is absent, changes nothing.
    val set = prefs[PreferencesRepository.Keys.MATCH_REMINDER_IDS]?.toMutableSet() ?: mutableSetOf()
    if (enabled) set.add(matchId) else set.remove(matchId)
    prefs[PreferencesRepository.Keys.MATCH_REMINDER_IDS] = set
}
