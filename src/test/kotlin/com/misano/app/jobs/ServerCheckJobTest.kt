/*
 * Runs the server check on the Login screen against the served address and then against a closed
 * local port, and reads the reachability, protocol and server-kind fields. probe() types the
 * address and waits for a finished result before the fields are checked.
 */
package com.misano.app.jobs

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import com.misano.app.data.model.AppLanguage
import com.misano.app.ui.i18n.stringsFor
import org.junit.Test

/** Job 2: the server check on Login tells a live Xtream panel from a dead address. */
class ServerCheckJobTest : AppHarness() {

    private val strings = stringsFor(AppLanguage.ARABIC)

    private fun probe(url: String) {
        type("login_server_url", url)
        tap("login_probe_server")
        // The result must name this URL and the testing label must be gone, so a result left over
        // from an earlier probe, or one still in progress, is not accepted.
        waitFor("probe result for $url") { exists("login_probe_result") && exists(url) && !exists(strings.testingServer) }
    }

    @Test
    fun probeShowsOnlineHttpsAndKindOfServer() {
        waitFor("login screen") { exists("login_screen") }
        if (exists("update_later_button")) tap("update_later_button")
        probe(standIns.url)
        app.onNodeWithTag("login_probe_reachable", useUnmergedTree = true).assertTextEquals(strings.connectedLabel)
        // The served address uses plain http, so the protocol reads HTTP.
        app.onNodeWithTag("login_probe_https", useUnmergedTree = true).assertTextEquals("${strings.protocolLabel}: HTTP")
        app.onNodeWithTag("login_probe_type", useUnmergedTree = true).assertTextContains("Xtream", substring = true)

        // Port 1 on loopback has no listener here, so the check must report disconnected and
        // UNREACHABLE.
        probe("http://127.0.0.1:1")
        app.onNodeWithTag("login_probe_reachable", useUnmergedTree = true).assertTextEquals(strings.disconnectedLabel)
        app.onNodeWithTag("login_probe_type", useUnmergedTree = true).assertTextEquals("UNREACHABLE")
    }
}
