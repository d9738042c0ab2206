/*
 * Walks the favourites and continue-watching screens on top of AppHarness. After login, rows are
 * written straight into the app's own MisaNoDatabase singleton, so the screens show them as if
 * left by earlier visits. The test opens a series, removes a favourite, resumes a movie and
 * removes its progress entry. Resuming is checked in the MisaNoViewModel player state rather than
 * on screen.
 */
package com.misano.app.jobs

import androidx.lifecycle.ViewModelProvider
import com.misano.app.data.local.FavoriteEntity
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.local.WatchProgressEntity
import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 11: favourites and continue watching: open an item, remove a favourite, resume, remove a progress entry. */
class FavoritesJobTest : AppHarness() {

    @Test
    fun openRemoveFavouritesResumeAndRemoveProgress() {
        loginXtream()
        // Two favourites and a half-watched movie, as earlier visits left them.
        val now = System.currentTimeMillis()
        // This is the same database instance the app reads, so the inserted rows reach its
        // screens.
        val dao = MisaNoDatabase.getInstance(app.activity).misaNoDao()
        // The writes run on another thread, and join waits for them, so the rows exist before the
        // favourites tile is tapped.
        thread {
            runBlocking {
                dao.upsertFavorite(FavoriteEntity("2001", MediaType.SERIES.id, "Desert Lights", "", "20", "", "", now))
                dao.upsertFavorite(FavoriteEntity("1002", MediaType.MOVIE.id, "Night Convoy", "", "10", "", "mp4", now))
                // 90 seconds saved into a 600-second movie.
                dao.upsertWatchProgress(
                    WatchProgressEntity("1003", MediaType.MOVIE.id, "Tigris Summer (2023)", "", "${standIns.url}/movie/demo/demo123/1003.mp4",
                        90_000L, 600_000L, 0, 0, "", "", now),
                )
            }
        }.join()
        tap("home_tile_favorites")
        // Each tag joins the media type and the content id, so the series and the movie must both
        // show.
        waitFor("favourites") { exists("favorite_item_series_2001") && exists("favorite_item_movie_1002") }

        tap("favorite_item_series_2001")
        waitFor("series details") { exists("episode_card_30001") }
        app.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("favourites again") { exists("favorite_remove_movie_1002") }
        tap("favorite_remove_movie_1002")
        waitFor("removed favourite") { !exists("favorite_item_movie_1002") }
        assertTrue(exists("favorite_item_series_2001"))

        tap("fav_filter_continue")
        waitFor("continue watching") { exists("continue_item_1003") }
        tap("continue_item_1003")
        waitFor("player") { exists("player_root") }
        // ViewModelProvider on the activity returns the instance the screens use, so this is the
        // request the player was started with.
        val request = ViewModelProvider(app.activity)[MisaNoViewModel::class.java].playerState.value.activeRequest
        // The player starts at the saved 90_000 ms, not from zero.
        assertEquals("1003" to 90_000L, request?.contentId to request?.startPositionMs)
        app.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("continue watching again") { exists("continue_remove_1003") }
        tap("continue_remove_1003")
        waitFor("removed progress") { !exists("continue_item_1003") }
    }
}
