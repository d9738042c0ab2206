/*
 * Seeds one watch record for series 2001 at episode 30002, then walks the series screens: a
 * category filter, the season tabs, the favourite, an episode download checked in the database,
 * the last-watched label, resuming the seeded episode and jumping to the next one.
 */
package com.misano.app.jobs

import androidx.lifecycle.ViewModelProvider
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MediaType
import com.misano.app.ui.i18n.ArabicStrings
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: series list, seasons and episodes, favourite, episode download, resume and next episode. */
class SeriesJobTest : AppHarness() {

    @Test
    fun seriesEpisodesFavouriteDownloadResumeAndNext() {
        loginXtream()
        // A previous viewing left episode 2 of season 1 at 1:00 (one record per series).
        val dao = MisaNoDatabase.getInstance(app.activity).misaNoDao()
        thread {
            runBlocking {
                // The record names season 1, episode 2, episode id 30002 and its label, with the
                // position at 60_000 ms.
                dao.upsertWatchProgress(
                    WatchProgressEntity("2001", MediaType.SERIES.id, "Desert Lights", "", "${standIns.url}/series/demo/demo123/30002.mp4",
                        60_000L, 600_000L, 1, 2, "30002", "S1 E2 • The Reel", System.currentTimeMillis()),
                )
            }
        }.join()
        tap("home_tile_series")
        waitFor("series") { exists("series_poster_2001") }
        // Category 21 holds series 2002 but not 2001.
        tap("series_cat_21")
        assertTrue(exists("series_poster_2002") && !exists("series_poster_2001"))
        tap("series_cat_all")
        tap("series_poster_2001")
        waitFor("episodes") { exists("episode_card_30003") }
        // The second season shows "New Screen" and hides the first season's episode 30001.
        tap("season_tab_2")
        assertTrue(exists("New Screen") && !exists("episode_card_30001"))

        tap("series_favorite_button")
        waitFor("favourite") { exists(ArabicStrings.removeFromFavorites) }
        tap("episode_download_30011")
        // The test polls the database instead of the screen. The download row's id is "ep_"
        // followed by the episode id.
        waitFor("download", 30.0) { runBlocking { dao.getDownloadById("ep_30011") }?.status == DownloadStatus.COMPLETED.id }

        tap("season_tab_1")
        // The last-watched label comes from the seeded record and shows on season 1.
        assertTrue(exists(ArabicStrings.lastWatched))
        tap("episode_card_30002")
        waitFor("player") { exists("player_next_episode") }
        val vm = ViewModelProvider(app.activity)[MisaNoViewModel::class.java]
        // The seeded episode resumes at 60_000 ms.
        assertEquals("30002" to 60_000L, vm.playerState.value.activeRequest?.let { it.episodeId to it.startPositionMs })
        tap("player_next_episode")
        // The next episode starts from 0. This is checked right after the tap, with no wait.
        assertEquals("30003" to 0L, vm.playerState.value.activeRequest?.let { it.episodeId to it.startPositionMs })
    }
}
