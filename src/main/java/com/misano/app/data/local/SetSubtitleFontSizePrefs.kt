/*
 * Records the subtitle font size by id, which is what SubtitleFontSize.fromId expects when
 * settings are rebuilt.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.SubtitleFontSize

internal fun setSubtitleFontSizePrefs(size: SubtitleFontSize, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.SUBTITLE_FONT_SIZE] = size.id
}
