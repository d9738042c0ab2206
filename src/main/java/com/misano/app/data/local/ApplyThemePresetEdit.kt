package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.misano.app.data.local.PreferencesRepository.Keys
import com.misano.app.data.model.ThemePreset

/** Applies a theme preset to the three theme preferences at once. */
internal suspend fun applyThemePresetEdit(prefs: MutablePreferences, preset: ThemePreset) {
    // Shares the DARK_MODE, ACCENT_COLOR and THEME_STYLE keys with the single-setting edits, so
    // the latest write wins.
    prefs[Keys.DARK_MODE] = preset.isDark
    prefs[Keys.ACCENT_COLOR] = preset.accent.id
    prefs[Keys.THEME_STYLE] = preset.style.id
}
