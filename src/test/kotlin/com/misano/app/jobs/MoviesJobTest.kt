/*
 * Seeds a watch record for movie 1001, then walks the movie screens: a category filter, the
 * details with a resume button, the favourite, a download, and resuming playback. The seeded
 * record must be written before the Movies screen opens, which is why the write runs on its own
 * thread and is joined.
 */
package com.misano.app.jobs

import androidx.lifecycle.ViewModelProvider
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.MediaType
import com.misano.app.ui.i18n.ArabicStrings
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: movie categories and list, details, favourite, download, and play resuming the saved position. */
class MoviesJobTest : AppHarness() {

    @Test
    fun movieListDetailsFavouriteDownloadAndResume() {
        loginXtream()
        // A previous viewing left The Last Signal at 1:00.
        val dao = MisaNoDatabase.getInstance(app.activity).misaNoDao()
        thread {
            runBlocking {
                // The position is 60_000 ms (1:00) out of 600_000 ms, and the season and episode
                // are 0 because this is a movie.
                dao.upsertWatchProgress(
                    WatchProgressEntity("1001", MediaType.MOVIE.id, "The Last Signal (2021)", "", "${standIns.url}/movie/demo/demo123/1001.mp4",
                        60_000L, 600_000L, 0, 0, "", "", System.currentTimeMillis()),
                )
            }
        }.join()
        tap("home_tile_movies")
        waitFor("movies") { exists("movie_card_1001") }
        // Category 11 holds 1003 but not 1001.
        tap("movie_cat_11")
        assertTrue(exists("movie_card_1003") && !exists("movie_card_1001"))
        tap("movie_cat_all")
        tap("movie_card_1001")
        // The resume button appears only because of the seeded record.
        waitFor("details") { exists("A radio engineer picks up a signal") && exists("movie_resume_button") }

        tap("movie_favorite_button")
        waitFor("favourite") { exists(ArabicStrings.removeFromFavorites) }
        tap("movie_download_button")
        // A download can take longer than the default wait, so the timeout is 30 s.
        waitFor("download", 30.0) { exists(ArabicStrings.downloadedLabel) }

        tap("movie_resume_button")
        waitFor("player") { exists("player_root") }
        val request = ViewModelProvider(app.activity)[MisaNoViewModel::class.java].playerState.value.activeRequest
        // Playback must start at the seeded 60_000 ms.
        assertEquals("1001" to 60_000L, request?.contentId to request?.startPositionMs)
    }
}
