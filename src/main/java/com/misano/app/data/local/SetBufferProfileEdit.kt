/*
 * Stores the buffer profile in a preferences edit as its id, so only BUFFER_PROFILE changes.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.BufferProfile

internal suspend fun setBufferProfileEdit(prefs: MutablePreferences, profile: BufferProfile) {
    prefs[Keys.BUFFER_PROFILE] = profile.id
}
