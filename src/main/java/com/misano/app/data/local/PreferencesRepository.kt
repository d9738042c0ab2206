package com.misano.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.misano.app.data.model.AccountSession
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
import com.misano.app.data.model.ThemePreset
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.data.security.CryptoManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Wraps the app's single preferences DataStore for settings, the saved account session and match
 * reminder ids. Enum settings are stored by their id (the live format by its extension, the language
 * by its code), so changing an id makes its stored value unreadable and the setting falls back to
 * its default. Where a helper file beside this class does a member's work more fully, the member
 * runs that helper, so every key is written and read one way.
 */
class PreferencesRepository(
    private val context: Context,
    internal val cryptoManager: CryptoManager = CryptoManager(),
) {
    // ── Settings flow ─────────────────────────────────────────────────────────
    /**
     * Enum values are read by id with the model's fallbacks, so missing keys give AppSettings()'s
     * defaults.
     */
    val settingsFlow: Flow<AppSettings> = AppSettingsFlow(context.misaNoDataStore.data)

    /**
     * Emits an empty set when no reminder has ever been saved.
     */
    val matchReminderIdsFlow: Flow<Set<String>> = context.misaNoDataStore.data.map { prefs ->
        prefs[Keys.MATCH_REMINDER_IDS].orEmpty()
    }

    // ── Session flow (decrypts server URL, credentials and playlist URL) ─────
    /**
     * Always emits a session: missing keys take AccountSession's defaults, so a session saved
     * without remembered credentials (or none at all) reads as not authenticated.
     */
    val sessionFlow: Flow<AccountSession> = AccountSessionFlow(context.misaNoDataStore.data, this)

    // ── Session mutations ─────────────────────────────────────────────────────
    /**
     * All session keys are written in one edit, so collectors of sessionFlow never see part of an
     * old session mixed with part of a new one. persistCredentials is also stored as the
     * remember-credentials setting.
     */
    suspend fun saveSession(session: AccountSession, persistCredentials: Boolean = true) {
        context.misaNoDataStore.edit { prefs -> saveSessionEdit(prefs, persistCredentials, this, session) }
    }

    /**
     * Touches only the sync time; with no stored session, sessionFlow still emits an
     * unauthenticated session.
     */
    suspend fun updateLastSync(epochMs: Long) {
        context.misaNoDataStore.edit { prefs ->
            prefs[Keys.LAST_SYNC_MS] = epochMs
        }
    }

    /**
     * Logout: removes the credentials and account state. Settings, reminder ids, the server URL and
     * the connection mode stay, so the login form starts from the last server.
     */
    suspend fun clearSession() {
        context.misaNoDataStore.edit { clearSessionEdit(it) }
    }

    // ── Settings mutations ────────────────────────────────────────────────────
    suspend fun setLanguage(language: AppLanguage) {
        context.misaNoDataStore.edit { it[Keys.LANGUAGE] = language.code }
    }

    suspend fun setDarkMode(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.DARK_MODE] = enabled }
    }

    suspend fun setAccentColor(accentColor: AppAccentColor) {
        context.misaNoDataStore.edit { setAccentColorEdit(it, accentColor) }
    }

    suspend fun setThemeStyle(style: AppThemeStyle) {
        context.misaNoDataStore.edit { setThemeStylePrefs(style, it) }
    }

    suspend fun applyThemePreset(preset: ThemePreset) {
        // Dark mode, style and accent are written in one edit so settingsFlow never emits a mix of
        // two presets (the light preset also turns dark mode off).
        context.misaNoDataStore.edit { applyThemePresetEdit(it, preset) }
    }

    suspend fun setLiveStreamFormat(format: LiveStreamFormat) {
        context.misaNoDataStore.edit { setLiveStreamFormatPrefs(format, it) }
    }

    suspend fun setBufferProfile(profile: BufferProfile) {
        context.misaNoDataStore.edit { setBufferProfileEdit(it, profile) }
    }

    suspend fun setAutoReconnect(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.AUTO_RECONNECT] = enabled }
    }

    suspend fun setAspectMode(mode: VideoAspectMode) {
        context.misaNoDataStore.edit { setAspectModeEdit(it, mode) }
    }

    suspend fun setDefaultFullscreenPlayer(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.DEFAULT_FULLSCREEN] = enabled }
    }

    suspend fun setRememberCredentials(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.REMEMBER_CREDENTIALS] = enabled }
    }

    suspend fun setSubtitleFontSize(size: SubtitleFontSize) {
        context.misaNoDataStore.edit { setSubtitleFontSizePrefs(size, it) }
    }

    suspend fun setSubtitleColor(color: SubtitleColor) {
        context.misaNoDataStore.edit { setSubtitleColorPrefs(color, it) }
    }

    suspend fun setSubtitleBackground(background: SubtitleBackground) {
        context.misaNoDataStore.edit { setSubtitleBackgroundPrefs(background, it) }
    }

    suspend fun setSubtitleFontFamily(fontFamily: SubtitleFontFamily) {
        context.misaNoDataStore.edit { setSubtitleFontFamilyPrefs(fontFamily, it) }
    }

    suspend fun setMatchReminderEnabled(matchId: String, enabled: Boolean) {
        // The read and the write happen inside one edit, so concurrent toggles for different
        // matches do not overwrite each other.
        context.misaNoDataStore.edit { prefs ->
            val current = prefs[Keys.MATCH_REMINDER_IDS].orEmpty().toMutableSet()
            // Adding an id that is already present or removing one that is absent leaves the set
            // unchanged.
            if (enabled) current += matchId else current -= matchId
            prefs[Keys.MATCH_REMINDER_IDS] = current
        }
    }

    /**
     * These strings are the on-disk key names. Changing one orphans the value already stored under
     * it, and that field reverts to its default. The same name must not be reused with a different
     * value type.
     */
    internal object Keys {
        val SERVER_URL = stringPreferencesKey("enc_server_url")
        val USERNAME = stringPreferencesKey("enc_username")
        val PASSWORD = stringPreferencesKey("enc_password")
        val M3U_URL = stringPreferencesKey("enc_m3u_url")
        val CONNECTION_MODE = stringPreferencesKey("connection_mode")
        val ACCOUNT_STATUS = stringPreferencesKey("account_status")
        val EXPIRY_EPOCH = longPreferencesKey("expiry_epoch")
        val IS_TRIAL = booleanPreferencesKey("is_trial")
        val ACTIVE_CONN = intPreferencesKey("active_conn")
        val MAX_CONN = intPreferencesKey("max_conn")
        val SERVER_PROTOCOL = stringPreferencesKey("server_protocol")
        val SERVER_PORT = stringPreferencesKey("server_port")
        val LAST_SYNC_MS = longPreferencesKey("last_sync_ms")
        val LANGUAGE = stringPreferencesKey("app_language")
        val DARK_MODE = booleanPreferencesKey("dark_mode")
        val ACCENT_COLOR = stringPreferencesKey("accent_color")
        val THEME_STYLE = stringPreferencesKey("theme_style")
        val LIVE_FORMAT = stringPreferencesKey("live_format")
        val BUFFER_PROFILE = stringPreferencesKey("buffer_profile")
        val AUTO_RECONNECT = booleanPreferencesKey("auto_reconnect")
        val ASPECT_MODE = stringPreferencesKey("aspect_mode")
        val DEFAULT_FULLSCREEN = booleanPreferencesKey("default_fullscreen")
        val REMEMBER_CREDENTIALS = booleanPreferencesKey("remember_credentials")
        val SUBTITLE_FONT_SIZE = stringPreferencesKey("subtitle_font_size")
        val SUBTITLE_COLOR = stringPreferencesKey("subtitle_color")
        val SUBTITLE_BACKGROUND = stringPreferencesKey("subtitle_background")
        val SUBTITLE_FONT_FAMILY = stringPreferencesKey("subtitle_font_family")
        val MATCH_REMINDER_IDS = stringSetPreferencesKey("match_reminder_ids")
    }
}
