package com.misano.app.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import com.misano.app.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1: a blank splash until the stored session is read, then Login (no session) or Home. */
class StartJobTest : AppHarness() {

    @Test
    fun withoutSessionTheStartEndsOnLogin() {
        waitFor("login screen") { exists("login_screen") }
        assertTrue(!exists("startup_splash_screen") && !exists("home_screen"))
    }

    @Test
    fun withStoredSessionTheStartEndsOnHome() {
        waitFor("login screen") { exists("login_screen") }
        if (exists("update_later_button")) tap("update_later_button")
        type("login_server_url", standIns.url)
        type("login_username", "demo")
        type("login_password", "demo123")
        // "Remember" is on by default, so the session is stored.
        assertTrue(app.onNodeWithTag("login_remember").fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On)
        tap("login_submit")
        waitFor("home screen") { exists("home_screen") }
        // A new start of the app: a fresh activity and view model that read the stored session.
        app.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("home screen after restart") { exists("home_screen") }
            assertTrue(!exists("login_screen"))
        }
    }
}
