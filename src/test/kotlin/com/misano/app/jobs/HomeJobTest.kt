/*
 * Checks that Xtream login fills the catalogue database and Home's tile counts, that entries added
 * to catalogue.json reach Home after the manual refresh, and that the periodic sync refills an
 * emptied database once the main looper's clock is moved past 30 minutes. A second test checks
 * Home's eight tiles, dismissing the announcement, and that the support screen's WhatsApp button
 * starts a VIEW intent. Counts are read from the text of each tile's count node in the unmerged
 * semantics tree.
 */
package com.misano.app.jobs

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.local.MisaNoDatabase
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 5 (catalogue sync and the counts on Home) and 6 (Home's tiles, announcement and support links). */
class HomeJobTest : AppHarness() {

    /** The count shown on a section's tile. */
    private fun count(tile: String) = app.onAllNodes(hasTestTag("home_tile_${tile}_count"), useUnmergedTree = true).fetchSemanticsNodes()
        .single().config[SemanticsProperties.Text].single().text

    @Test
    fun loginRefreshAndTheHalfHourlySyncFillTheCatalogue() {
        loginXtream()
        // The sync runs in the background, so the test polls until live reads 7 and takes the
        // other counts as settled from then on.
        waitFor("synced counts") { count("live") == "7" }
        assertEquals(listOf("4", "2"), listOf(count("movies"), count("series")))
        val dao = MisaNoDatabase.getInstance(ApplicationProvider.getApplicationContext()).misaNoDao()
        var categories = emptyList<String>()
        // The three category lists are joined in live, VOD and series order, and join() makes sure
        // categories is set before the asserts read it.
        thread { runBlocking { categories = dao.observeLiveCategories().first().map { it.categoryName } +
            dao.observeVodCategories().first().map { it.categoryName } + dao.observeSeriesCategories().first().map { it.categoryName } } }.join()
        assertEquals(6, categories.size)
        assertTrue("Sports" in categories)

        // A channel and a movie added on the panel reach Home with the manual refresh.
        val catalogue = File(data, "catalogue.json")
        val json = JSONObject(catalogue.readText())
        // Each new entry is a copy of the first one, made through a toString round trip so it
        // keeps every field; only id and name change, so the counts go from 7 to 8 and from 4 to
        // 5.
        json.getJSONArray("live").put(JSONObject(json.getJSONArray("live").getJSONObject(0).toString()).put("id", 199).put("name", "New Channel"))
        json.getJSONArray("movies").put(JSONObject(json.getJSONArray("movies").getJSONObject(0).toString()).put("id", 999).put("name", "New Movie"))
        catalogue.writeText(json.toString())
        tap("home_refresh")
        waitFor("refreshed counts") { count("live") == "8" && count("movies") == "5" }
        assertTrue(exists("home_sync_message"))

        // With the database emptied, the sync every 30 minutes fills it again.
        thread { MisaNoDatabase.getInstance(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
        // A count of 0 shows that Home follows the database rather than a cached list.
        waitFor("emptied counts") { count("live") == "0" }
        // Idling the main looper for 31 minutes moves past one 30-minute period, so the periodic
        // sync comes due.
        app.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31)) }
        // The refill gives 8 rather than 7 because catalogue.json still holds the added channel.
        waitFor("periodic sync") { count("live") == "8" }
    }

    @Test
    fun homeShowsTilesAnnouncementAndSupportLinks() {
        loginXtream()
        // Each tag is also the failure message, so a missing tile is named.
        listOf("live", "movies", "series", "matches", "favorites", "continue", "downloads", "settings")
            .forEach { assertTrue(it, exists("home_tile_$it")) }
        waitFor("announcement") { exists("Welcome to MisaNo!") }
        tap("home_announcement_dismiss")
        assertFalse(exists("home_announcement"))

        tap("home_support")
        assertTrue(exists("support_whatsapp_qr") && exists("support_telegram_qr"))
        tap("support_whatsapp_open")
        // nextStartedActivity takes the intent that the activity's shadow recorded when the
        // support button started it.
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://wa.me/9647700000000", opened.dataString)
    }
}
