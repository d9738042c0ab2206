/*
 * Turns each DataStore Preferences snapshot into a full AppSettings value and passes it on to a
 * downstream collector. The class is itself a FlowCollector of Preferences that wraps a
 * FlowCollector of AppSettings, so conversion and forwarding happen in one emit call. It keeps no
 * state between snapshots, and each AppSettings is built only from the snapshot just received.
 * Every key it reads comes from PreferencesRepository.Keys.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences

import com.misano.app.data.local.PreferencesRepository.Keys.ACCENT_COLOR
import com.misano.app.data.local.PreferencesRepository.Keys.ASPECT_MODE
import com.misano.app.data.local.PreferencesRepository.Keys.AUTO_RECONNECT
import com.misano.app.data.local.PreferencesRepository.Keys.BUFFER_PROFILE
import com.misano.app.data.local.PreferencesRepository.Keys.DARK_MODE
import com.misano.app.data.local.PreferencesRepository.Keys.DEFAULT_FULLSCREEN
import com.misano.app.data.local.PreferencesRepository.Keys.LANGUAGE
import com.misano.app.data.local.PreferencesRepository.Keys.LIVE_FORMAT
import com.misano.app.data.local.PreferencesRepository.Keys.REMEMBER_CREDENTIALS
import com.misano.app.data.local.PreferencesRepository.Keys.SUBTITLE_BACKGROUND
import com.misano.app.data.local.PreferencesRepository.Keys.SUBTITLE_COLOR
import com.misano.app.data.local.PreferencesRepository.Keys.SUBTITLE_FONT_FAMILY
import com.misano.app.data.local.PreferencesRepository.Keys.SUBTITLE_FONT_SIZE
import com.misano.app.data.local.PreferencesRepository.Keys.THEME_STYLE
import com.misano.app.data.model.AppAccentColor
import com.misano.app.data.model.AppLanguage
import com.misano.app.data.model.AppSettings
import com.misano.app.data.model.AppThemeStyle
import com.misano.app.data.model.BufferProfile
import com.misano.app.data.model.LiveStreamFormat
import com.misano.app.data.model.SubtitleBackground
import com.misano.app.data.model.SubtitleColor
import com.misano.app.data.model.SubtitleFontFamily
import com.misano.app.data.model.SubtitleFontSize
import com.misano.app.data.model.VideoAspectMode

import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to AppSettings, falling back to defaults for missing values.
class AppSettingsCollector(private val collector: FlowCollector<AppSettings>) : FlowCollector<Preferences> {
    /**
     * Each call rebuilds every field, so one changed key still yields a new AppSettings. For
     * example, a snapshot holding only DARK_MODE = false gives isDarkMode false, autoReconnect
     * true, defaultFullscreenPlayer false and rememberCredentials true, and every parser receives
     * null.
     */
    override suspend fun emit(value: Preferences) {
        // Missing booleans default to true, except defaultFullscreenPlayer, which defaults to false.
        // Other fields pass the raw stored value, null when absent, to their fromId, fromCode or
        // fromExtension parser.
        val settings =
            AppSettings(
                language = AppLanguage.fromCode(value[LANGUAGE]),
                isDarkMode = value[DARK_MODE] ?: true,
                accentColor = AppAccentColor.fromId(value[ACCENT_COLOR]),
                themeStyle = AppThemeStyle.fromId(value[THEME_STYLE]),
                liveStreamFormat = LiveStreamFormat.fromExtension(value[LIVE_FORMAT]),
                bufferProfile = BufferProfile.fromId(value[BUFFER_PROFILE]),
                autoReconnect = value[AUTO_RECONNECT] ?: true,
                aspectMode = VideoAspectMode.fromId(value[ASPECT_MODE]),
                defaultFullscreenPlayer = value[DEFAULT_FULLSCREEN] ?: false,
                rememberCredentials = value[REMEMBER_CREDENTIALS] ?: true,
                subtitleFontSize = SubtitleFontSize.fromId(value[SUBTITLE_FONT_SIZE]),
                subtitleColor = SubtitleColor.fromId(value[SUBTITLE_COLOR]),
                subtitleBackground = SubtitleBackground.fromId(value[SUBTITLE_BACKGROUND]),
                subtitleFontFamily = SubtitleFontFamily.fromId(value[SUBTITLE_FONT_FAMILY])
            )
        // The downstream emit is awaited inside this emit, so the upstream producer resumes only
        // after the downstream collector returns. An exception thrown downstream propagates back
        // through this call.
        collector.emit(settings)
    }
}
