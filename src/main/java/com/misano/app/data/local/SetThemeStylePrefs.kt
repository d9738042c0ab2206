/*
 * Saves the theme style id, which AppThemeStyle.fromId turns back into a theme style on read.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.AppThemeStyle

internal fun setThemeStylePrefs(style: AppThemeStyle, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.THEME_STYLE] = style.id
}
