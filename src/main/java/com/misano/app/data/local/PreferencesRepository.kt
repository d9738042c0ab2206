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
import com.misano.app.data.model.ConnectionMode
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
 * reminder ids. Enum settings are stored by constant name, so renaming a constant makes its stored
 * value unreadable and the setting falls back to its default.
 */
class PreferencesRepository(
    private val context: Context,
    private val cryptoManager: CryptoManager = CryptoManager(),
) {
    // ── Settings flow ─────────────────────────────────────────────────────────
    val settingsFlow: Flow<AppSettings> = context.misaNoDataStore.data.map { prefs ->
        AppSettings(
            language = AppLanguage.fromCode(prefs[Keys.LANGUAGE] ?: "en"),
            isDarkMode = prefs[Keys.DARK_MODE] ?: false,
            accentColor = prefs[Keys.ACCENT_COLOR]?.let { runCatching { AppAccentColor.valueOf(it) }.getOrNull() } ?: AppAccentColor.CINEMA,
            themeStyle = prefs[Keys.THEME_STYLE]?.let { runCatching { AppThemeStyle.valueOf(it) }.getOrNull() } ?: AppThemeStyle.CINEMA,
            liveStreamFormat = prefs[Keys.LIVE_FORMAT]?.let { runCatching { LiveStreamFormat.valueOf(it) }.getOrNull() } ?: LiveStreamFormat.HLS,
            bufferProfile = prefs[Keys.BUFFER_PROFILE]?.let { runCatching { BufferProfile.valueOf(it) }.getOrNull() } ?: BufferProfile.BALANCED,
            autoReconnect = prefs[Keys.AUTO_RECONNECT] ?: true,
            aspectMode = prefs[Keys.ASPECT_MODE]?.let { runCatching { VideoAspectMode.valueOf(it) }.getOrNull() } ?: VideoAspectMode.FIT,
            defaultFullscreenPlayer = prefs[Keys.DEFAULT_FULLSCREEN] ?: false,
            rememberCredentials = prefs[Keys.REMEMBER_CREDENTIALS] ?: true,
            subtitleFontSize = prefs[Keys.SUBTITLE_FONT_SIZE]?.let { runCatching { SubtitleFontSize.valueOf(it) }.getOrNull() } ?: SubtitleFontSize.MEDIUM,
            subtitleColor = prefs[Keys.SUBTITLE_COLOR]?.let { runCatching { SubtitleColor.valueOf(it) }.getOrNull() } ?: SubtitleColor.WHITE,
            subtitleBackground = prefs[Keys.SUBTITLE_BACKGROUND]?.let { runCatching { SubtitleBackground.valueOf(it) }.getOrNull() } ?: SubtitleBackground.BLACK_75,
            subtitleFontFamily = prefs[Keys.SUBTITLE_FONT_FAMILY]?.let { runCatching { SubtitleFontFamily.valueOf(it) }.getOrNull() } ?: SubtitleFontFamily.SANS_SERIF,
        )
    }


    /**
     * Emits an empty set when no reminder has ever been saved.
     */
    val matchReminderIdsFlow: Flow<Set<String>> = context.misaNoDataStore.data.map { prefs ->
        prefs[Keys.MATCH_REMINDER_IDS].orEmpty()
    }

    // ── Session flow (decrypts username + password) ───────────────────────────
    val sessionFlow: Flow<AccountSession?> = context.misaNoDataStore.data.map { prefs ->
        val serverUrl = prefs[Keys.SERVER_URL] ?: return@map null
        // A session saved with persistCredentials = false has no username or password keys, so
        // this flow emits null for it even though the other session keys are present.
        val encUsername = prefs[Keys.USERNAME] ?: return@map null
        val encPassword = prefs[Keys.PASSWORD] ?: return@map null
        // The session is only rebuilt when the server URL, both credentials and the account status
        // are all present; if any one is missing, the other stored session fields are ignored.
        val status = prefs[Keys.ACCOUNT_STATUS] ?: return@map null
        AccountSession(
            serverUrl = serverUrl,
            username = cryptoManager.decrypt(encUsername),
            password = cryptoManager.decrypt(encPassword),
            m3uUrl = prefs[Keys.M3U_URL],
            connectionMode = prefs[Keys.CONNECTION_MODE]
                ?.let { mode -> runCatching { ConnectionMode.valueOf(mode) }.getOrNull() }
                ?: ConnectionMode.XTREAM_ACCOUNT,
            accountStatus = status,
            expiryEpoch = prefs[Keys.EXPIRY_EPOCH] ?: 0L,
            isTrial = prefs[Keys.IS_TRIAL] ?: false,
            activeConn = prefs[Keys.ACTIVE_CONN] ?: 0,
            maxConn = prefs[Keys.MAX_CONN] ?: 1,
            serverProtocol = prefs[Keys.SERVER_PROTOCOL] ?: "http",
            serverPort = prefs[Keys.SERVER_PORT] ?: "80",
            lastSyncMs = prefs[Keys.LAST_SYNC_MS] ?: 0L,
        )
    }

    // ── Session mutations ─────────────────────────────────────────────────────
    suspend fun saveSession(session: AccountSession, persistCredentials: Boolean = true) {
        // All session keys are written in one edit, so collectors of sessionFlow never see part of
        // an old session mixed with part of a new one.
        context.misaNoDataStore.edit { prefs ->
            prefs[Keys.SERVER_URL] = session.serverUrl
            if (persistCredentials) {
                prefs[Keys.USERNAME] = cryptoManager.encrypt(session.username)
                prefs[Keys.PASSWORD] = cryptoManager.encrypt(session.password)
            } else {
                // Removing these instead of leaving the older values means credentials saved
                // before the switch to not persisting do not survive it.
                prefs.remove(Keys.USERNAME)
                prefs.remove(Keys.PASSWORD)
            }
            // A null m3uUrl is stored as an empty string, so it reads back as "" rather than null.
            prefs[Keys.M3U_URL] = session.m3uUrl.orEmpty()
            prefs[Keys.CONNECTION_MODE] = session.connectionMode.name
            prefs[Keys.ACCOUNT_STATUS] = session.accountStatus
            prefs[Keys.EXPIRY_EPOCH] = session.expiryEpoch
            prefs[Keys.IS_TRIAL] = session.isTrial
            prefs[Keys.ACTIVE_CONN] = session.activeConn
            prefs[Keys.MAX_CONN] = session.maxConn
            prefs[Keys.SERVER_PROTOCOL] = session.serverProtocol
            prefs[Keys.SERVER_PORT] = session.serverPort
            prefs[Keys.LAST_SYNC_MS] = session.lastSyncMs
        }
    }

    /**
     * Touches only the sync time; with no stored session, sessionFlow still emits null.
     */
    suspend fun updateLastSync(epochMs: Long) {
        context.misaNoDataStore.edit { prefs ->
            prefs[Keys.LAST_SYNC_MS] = epochMs
        }
    }

    /**
     * Clears every key in the store, not just the session. Language, theme, player and subtitle
     * settings and reminder ids reset to their defaults too.
     */
    suspend fun clearSession() {
        context.misaNoDataStore.edit { it.clear() }
    }

    // ── Settings mutations ────────────────────────────────────────────────────
    suspend fun setLanguage(language: AppLanguage) {
        context.misaNoDataStore.edit { it[Keys.LANGUAGE] = language.code }
    }

    suspend fun setDarkMode(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.DARK_MODE] = enabled }
    }

    suspend fun setAccentColor(accentColor: AppAccentColor) {
        context.misaNoDataStore.edit { it[Keys.ACCENT_COLOR] = accentColor.name }
    }

    suspend fun setThemeStyle(style: AppThemeStyle) {
        context.misaNoDataStore.edit { it[Keys.THEME_STYLE] = style.name }
    }

    suspend fun applyThemePreset(preset: ThemePreset) {
        // Style and accent are written in one edit so settingsFlow never emits a style from one
        // preset with the accent from another.
        context.misaNoDataStore.edit { prefs ->
            prefs[Keys.THEME_STYLE] = preset.style.name
            prefs[Keys.ACCENT_COLOR] = preset.accent.name
        }
    }

    suspend fun setLiveStreamFormat(format: LiveStreamFormat) {
        context.misaNoDataStore.edit { it[Keys.LIVE_FORMAT] = format.name }
    }

    suspend fun setBufferProfile(profile: BufferProfile) {
        context.misaNoDataStore.edit { it[Keys.BUFFER_PROFILE] = profile.name }
    }

    suspend fun setAutoReconnect(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.AUTO_RECONNECT] = enabled }
    }

    suspend fun setAspectMode(mode: VideoAspectMode) {
        context.misaNoDataStore.edit { it[Keys.ASPECT_MODE] = mode.name }
    }

    suspend fun setDefaultFullscreenPlayer(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.DEFAULT_FULLSCREEN] = enabled }
    }

    suspend fun setRememberCredentials(enabled: Boolean) {
        context.misaNoDataStore.edit { it[Keys.REMEMBER_CREDENTIALS] = enabled }
    }

    suspend fun setSubtitleFontSize(size: SubtitleFontSize) {
        context.misaNoDataStore.edit { it[Keys.SUBTITLE_FONT_SIZE] = size.name }
    }

    suspend fun setSubtitleColor(color: SubtitleColor) {
        context.misaNoDataStore.edit { it[Keys.SUBTITLE_COLOR] = color.name }
    }

    suspend fun setSubtitleBackground(background: SubtitleBackground) {
        context.misaNoDataStore.edit { it[Keys.SUBTITLE_BACKGROUND] = background.name }
    }

    suspend fun setSubtitleFontFamily(fontFamily: SubtitleFontFamily) {
        context.misaNoDataStore.edit { it[Keys.SUBTITLE_FONT_FAMILY] = fontFamily.name }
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
    private object Keys {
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
