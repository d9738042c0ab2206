/*
 * Stores the subtitle background as its id, which SubtitleBackground.fromId reads back when
 * settings load.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.SubtitleBackground

internal fun setSubtitleBackgroundPrefs(background: SubtitleBackground, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.SUBTITLE_BACKGROUND] = background.id
}
