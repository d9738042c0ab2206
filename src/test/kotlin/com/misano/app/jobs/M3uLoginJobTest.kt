/*
 * Checks M3U login: a player_api.php address must be refused as a playlist, while the get.php
 * m3u_plus address logs in and fills Home. It also checks that a movie title containing a comma is
 * shown whole.
 */
package com.misano.app.jobs

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import com.misano.app.data.model.AppLanguage
import com.misano.app.ui.i18n.stringsFor
import java.io.File
import org.junit.Test

/** Job 4: M3U login; a non-playlist URL fails, the stand-in's playlist opens Home with its channels and movies, titles whole. */
class M3uLoginJobTest : AppHarness() {

    @Test
    fun m3uLoginFillsHome() {
        waitFor("login screen") { exists("login_screen") }
        if (exists("update_later_button")) tap("update_later_button")
        tap("login_mode_m3u")
        type("login_m3u_url", "${standIns.url}/player_api.php?username=demo&password=demo123")
        tap("login_submit")
        // player_api.php returns a JSON API answer, not a playlist, so the error must be
        // errInvalidPlaylist.
        waitFor("playlist error") { exists("login_error") && exists(stringsFor(AppLanguage.ARABIC).errInvalidPlaylist) }

        // A title may hold a comma.
        File(data, "catalogue.json").let { it.writeText(it.readText().replace("\"Night Convoy\"", "\"Night Convoy, Part 2\"")) }
        type("login_m3u_url", "${standIns.url}/get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        tap("login_submit")
        waitFor("home screen") { exists("home_screen") }
        waitFor("counts") { exists("home_tile_live_count") }
        // The counts match those from Xtream login, so the playlist carries the same catalogue.
        app.onNodeWithTag("home_tile_live_count", useUnmergedTree = true).assertTextEquals("7")
        app.onNodeWithTag("home_tile_movies_count", useUnmergedTree = true).assertTextEquals("4")
        tap("home_tile_movies")
        // Finding the full title shows the comma did not cut it short.
        waitFor("the whole title") { exists("Night Convoy, Part 2") }
    }
}
