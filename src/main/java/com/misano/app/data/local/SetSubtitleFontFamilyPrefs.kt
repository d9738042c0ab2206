/*
 * Stores the subtitle font family under its id so that SubtitleFontFamily.fromId can restore it
 * when settings load.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.SubtitleFontFamily

internal fun setSubtitleFontFamilyPrefs(fontFamily: SubtitleFontFamily, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.SUBTITLE_FONT_FAMILY] = fontFamily.id
}
