/*
 * Writes the live stream format as its extension, which the settings collector reads back through
 * fromExtension.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.misano.app.data.model.LiveStreamFormat

internal fun setLiveStreamFormatPrefs(format: LiveStreamFormat, prefs: MutablePreferences) {
    prefs[PreferencesRepository.Keys.LIVE_FORMAT] = format.extension
}
