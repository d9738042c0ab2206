/*
 * Checks that settings act where they apply: the language flips the layout direction, the buffer
 * and reconnect settings reach the player engine, and the subtitle colour reaches the preview's
 * text style. A second test slows the speed test's answer, applies the recommended tower-SD setup,
 * and logs out back to Login.
 */
package com.misano.app.jobs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.misano.app.data.model.BufferProfile
import com.misano.app.data.model.SubtitleColor
import com.misano.app.data.model.VideoAspectMode
import com.misano.app.ui.i18n.stringsFor
import com.misano.app.viewmodel.MisaNoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 14: settings taking effect where they act, the speed test and its recommendation, logout. */
class SettingsJobTest : AppHarness() {

    /**
     * The view model is fetched from the activity's store each time it is read, rather than held.
     */
    private val viewModel get() = ViewModelProvider(app.activity)[MisaNoViewModel::class.java]

    /**
     * This reads a private field of the engine by reflection, so renaming that field breaks the
     * test at runtime.
     */
    private fun engine(field: String): Any? =
        viewModel.playerEngine.let { e -> e.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(e) }

    /** Whether the section's back button stands on the right half, as it does right-to-left. */
    private fun backOnRight(): Boolean =
        app.onAllNodes(hasTestTag("section_back"))[0].fetchSemanticsNode().boundsInRoot.left > app.activity.window.decorView.width / 2

    @Test
    fun languagePlayerAndSubtitleSettingsTakeEffect() {
        loginXtream()
        tap("home_tile_settings")
        // Arabic is right-to-left, so the back button sits on the right half.
        assertTrue(exists("الإعدادات") && backOnRight())
        tap("settings_language_en")
        assertTrue(exists("Settings") && !backOnRight())

        tap("settings_buffer_stable")
        tap("settings_auto_reconnect")
        tap("settings_aspect_zoom")
        tap("settings_subtitle_color_yellow")
        // The values are read from the engine itself, which shows the settings reached it and were
        // not just stored.
        assertEquals(BufferProfile.HIGH_STABILITY, engine("currentBufferProfile"))
        assertEquals(false, engine("autoReconnectEnabled"))
        assertEquals(VideoAspectMode.ZOOM, viewModel.settings.value.aspectMode)
        val layout = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the preview's laid-out text, whose
        // style colour must equal the yellow ARGB value.
        app.onAllNodes(hasTestTag("settings_subtitle_preview"), useUnmergedTree = true)[0]
            .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(Color(SubtitleColor.YELLOW.argb), layout.single().layoutInput.style.color)
    }

    @Test
    fun slowLineRecommendsTowerSdAndLogoutReturnsToLogin() {
        // Setting bytesPerSecond to 200000 in speedtest.json makes the speed test measure a slow
        // line.
        File(data, "speedtest.json").apply { writeText(readText().replace("\"bytesPerSecond\": 0", "\"bytesPerSecond\": 200000")) }
        loginXtream()
        tap("home_tile_settings")
        tap("settings_speed_test")
        // The speed test can take a while, so the timeout is 60 s.
        waitFor("speed test result", 60.0) { exists("settings_speed_recommendation") }
        // The recommendation text is looked up in whatever language is current, not fixed to one
        // language.
        assertTrue(exists(stringsFor(viewModel.settings.value.language).speedRecommendTower))
        tap("settings_speed_apply")
        // Applying the recommendation turns on tower-SD mode in the engine and sets the
        // HIGH_STABILITY buffer.
        assertTrue(exists("settings_speed_applied") && viewModel.playerEngine.isTowerSdModeEnabled)
        assertEquals(BufferProfile.HIGH_STABILITY, viewModel.settings.value.bufferProfile)

        tap("settings_logout")
        tap("settings_logout_confirm")
        waitFor("login screen") { exists("login_screen") }
        // Logging out must clear the session as well as leave Home.
        assertFalse(viewModel.session.value.isAuthenticated)
    }
}
