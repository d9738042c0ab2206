package com.misano.app.jobs

import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1: a blank splash until the stored session is read, then Login (no session) or Home. */
class StartJobTest : AppHarness() {

    @Test
    fun withoutSessionTheStartEndsOnLogin() {
        waitFor("login screen") { exists("login_screen") }
        assertTrue(!exists("startup_splash_screen") && !exists("home_screen"))
    }
}
