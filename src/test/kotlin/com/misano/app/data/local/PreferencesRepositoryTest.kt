/*
 * Checks PreferencesRepository against the app's DataStore. It confirms that settings and the
 * account session read back as written, that remember-off drops the credentials, that logout keeps
 * the settings and the server, and that the password and server URL are stored encrypted through
 * CryptoManager. Each test writes through the repository's suspend setters and then reads its
 * flows with first(). The store outlives the test instance, so clearStore empties it after every
 * test.
 */
package com.misano.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings, the stored session and its encrypted credentials, through the DataStore. */
@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesRepository(context)

    /**
     * A session with values in every field the equality checks below compare.
     */
    private val session = AccountSession(
        serverUrl = "http://127.0.0.1:8080",
        username = "demo",
        password = "demo123",
        connectionMode = ConnectionMode.M3U_PLAYLIST,
        m3uUrl = "http://127.0.0.1:8080/get.php?username=demo&password=demo123&type=m3u_plus",
        status = "Active",
        expiryEpochSeconds = 4_102_444_800L,
        isTrial = true,
        activeConnections = 1,
        maxConnections = 2,
        serverProtocol = "http",
        serverPort = "8080",
        lastSyncEpochMs = 1_700_000_000_000L,
    )

    // The DataStore is one per process, so each test leaves it empty for the next class.
    @After
    fun clearStore() = runBlocking<Unit> { context.misaNoDataStore.edit { it.clear() } }

    @Test
    fun settingsAreReadAsWrittenWithTheModelDefaults() = runBlocking {
        // An empty store reads as exactly the model defaults.
        assertEquals(AppSettings(), prefs.settingsFlow.first())
        prefs.setLanguage(AppLanguage.ENGLISH)
        // No setter for dark mode or theme style is called, yet expected has false and CLASSIC,
        // which the preset supplies.
        prefs.applyThemePreset(ThemePreset.DAYLIGHT_STUDIO)
        prefs.setAccentColor(AppAccentColor.GOLD)
        prefs.setLiveStreamFormat(LiveStreamFormat.MPEG_TS)
        prefs.setBufferProfile(BufferProfile.HIGH_STABILITY)
        prefs.setAutoReconnect(false)
        prefs.setAspectMode(VideoAspectMode.ZOOM)
        prefs.setDefaultFullscreenPlayer(true)
        prefs.setRememberCredentials(false)
        prefs.setSubtitleFontSize(SubtitleFontSize.LARGE)
        prefs.setSubtitleColor(SubtitleColor.YELLOW)
        prefs.setSubtitleBackground(SubtitleBackground.DARK)
        prefs.setSubtitleFontFamily(SubtitleFontFamily.BOLD)
        // Match reminders are kept outside AppSettings and are checked through
        // matchReminderIdsFlow at the end.
        prefs.setMatchReminderEnabled("m1", true)
        val expected = AppSettings(
            AppLanguage.ENGLISH, false, AppAccentColor.GOLD, AppThemeStyle.CLASSIC, LiveStreamFormat.MPEG_TS,
            BufferProfile.HIGH_STABILITY, false, VideoAspectMode.ZOOM, true, false, SubtitleFontSize.LARGE,
            SubtitleColor.YELLOW, SubtitleBackground.DARK, SubtitleFontFamily.BOLD,
        )
        assertEquals(expected, prefs.settingsFlow.first())
        // Setting the style and dark mode after the preset changes only those two fields.
        prefs.setThemeStyle(AppThemeStyle.SPORT)
        prefs.setDarkMode(true)
        assertEquals(expected.copy(themeStyle = AppThemeStyle.SPORT, isDarkMode = true), prefs.settingsFlow.first())
        assertEquals(setOf("m1"), prefs.matchReminderIdsFlow.first())
    }

    @Test
    fun sessionRoundTripRememberOffAndLogout() = runBlocking {
        // With nothing stored, the session reads as an empty AccountSession.
        assertEquals(AccountSession(), prefs.sessionFlow.first())
        prefs.saveSession(session)
        // A new repository (as after a restart) reads the same session.
        assertEquals(session, PreferencesRepository(context).sessionFlow.first())

        // Remember off: the server stays, the credentials are gone, and the choice is the setting.
        prefs.saveSession(session, persistCredentials = false)
        val forgotten = prefs.sessionFlow.first()
        // Only username, password and m3u URL are cleared; the server and every other field stay.
        assertEquals(session.copy(username = "", password = "", m3uUrl = ""), forgotten)
        assertFalse(forgotten.isAuthenticated)
        // The persistCredentials choice is also saved as the rememberCredentials setting.
        assertFalse(prefs.settingsFlow.first().rememberCredentials)

        // Logout clears the session but keeps the settings and the last server.
        prefs.saveSession(session)
        prefs.setLanguage(AppLanguage.ENGLISH)
        prefs.clearSession()
        val loggedOut = prefs.sessionFlow.first()
        assertFalse(loggedOut.isAuthenticated)
        // Only server URL, connection mode, protocol and port survive; status, counters, expiry
        // and sync time return to their defaults.
        assertEquals(AccountSession(serverUrl = session.serverUrl, connectionMode = session.connectionMode, serverProtocol = "http", serverPort = "8080"), loggedOut)
        assertEquals(AppLanguage.ENGLISH, prefs.settingsFlow.first().language)
    }

    @Test
    fun credentialsAreStoredEncrypted() = runBlocking {
        prefs.saveSession(session)
        val stored = context.misaNoDataStore.data.first()
        // Read raw from the DataStore, skipping the repository's decryption.
        val storedPassword = stored[PreferencesRepository.Keys.PASSWORD].orEmpty()
        assertFalse(storedPassword.contains("demo123"))
        // The server URL is encrypted too, so the host does not appear in what is stored.
        assertFalse(stored[PreferencesRepository.Keys.SERVER_URL].orEmpty().contains("127.0.0.1"))

        val crypto = CryptoManager()
        // A separate CryptoManager instance decrypts the stored value.
        assertEquals("demo123", crypto.decrypt(storedPassword))
        // A fresh IV each time, and a changed or foreign value does not open.
        assertNotEquals(crypto.encrypt("demo123"), crypto.encrypt("demo123"))
        // Changing the last four characters makes decrypt return an empty string instead of
        // throwing.
        assertEquals("", crypto.decrypt(storedPassword.dropLast(4) + "AAAA"))
        // A plain value that was never encrypted also comes back empty.
        assertEquals("", crypto.decrypt("demo123"))
    }
}
