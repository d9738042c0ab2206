package com.misano.app.jobs

import com.misano.app.data.model.AppLanguage
import com.misano.app.ui.i18n.stringsFor
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 3: Xtream login; each refused case shows its own error and stays on Login, then success opens Home. */
class LoginJobTest : AppHarness() {

    private val strings = stringsFor(AppLanguage.ARABIC)

    private fun submit(server: String, user: String, pass: String, error: String) {
        type("login_server_url", server)
        type("login_username", user)
        type("login_password", pass)
        tap("login_submit")
        waitFor("error '$error'") { exists("login_error") && exists(error) }
        assertTrue(exists("login_screen") && !exists("home_screen"))
    }

    @Test
    fun xtreamLoginErrorsThenHome() {
        waitFor("login screen") { exists("login_screen") }
        if (exists("update_later_button")) tap("update_later_button")
        val url = standIns.url
        submit(url, "demo", "", strings.errEmptyFields)
        submit(url, "demo", "wrong", strings.errInvalidCredentials)
        submit(url, "expired", "expired123", strings.errSubscriptionExpired)
        submit(url, "disabled", "disabled123", strings.errAccountDisabled)
        submit("not a url", "demo", "demo123", strings.errInvalidUrl)
        submit("http://127.0.0.1:1", "demo", "demo123", strings.errNoInternet)

        type("login_server_url", url)
        type("login_password", "demo123")
        // "Remember" off: the session lives only in memory, and Home opens all the same.
        tap("login_remember")
        tap("login_submit")
        waitFor("home screen") { exists("home_screen") }
        waitFor("subscription expiry on Home") { exists("2100-01-01") }
    }
}
