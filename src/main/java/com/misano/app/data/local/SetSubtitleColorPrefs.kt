/*
 * Saves the subtitle color as its id, the form SubtitleColor.fromId parses when settings are read.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.SubtitleColor

internal fun setSubtitleColorPrefs(color: SubtitleColor, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.SUBTITLE_COLOR] = color.id
}
