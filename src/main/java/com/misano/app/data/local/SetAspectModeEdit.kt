/*
 * Records the video aspect mode in a preferences edit as its id under ASPECT_MODE, nothing else.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.VideoAspectMode

internal suspend fun setAspectModeEdit(prefs: MutablePreferences, mode: VideoAspectMode) {
    prefs[Keys.ASPECT_MODE] = mode.id
}
