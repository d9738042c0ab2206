/*
 * Exercises MisaNoDao on an in-memory Room database: catalogue syncs and their count flows,
 * favourites, watch progress, downloads and the recent-channel list. Each runBlocking test writes
 * through the DAO and reads back with first() on the observe flows or with the suspend getters,
 * and it checks both content and order. The channel helper builds LiveChannelEntity rows whose
 * logo, URL and EPG fields come from the id, and its last argument is id.toInt(), so ids must be
 * numeric strings.
 */
package com.misano.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO's queries on a real SQLite database built from MisaNoDatabase_Impl's schema. */
@RunWith(RobolectricTestRunner::class)
class MisaNoDaoTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own empty database,
     * which closeDb closes.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), MisaNoDatabase::class.java).build()
    private val dao = db.misaNoDao()

    @After
    fun closeDb() = db.close()

    private fun channel(id: String, name: String, category: String, url: String = "http://s/live/u/p/$id.m3u8") =
        LiveChannelEntity(id, name, category, "http://s/logo/$id.png", url, "epg$id", id.toInt())

    @Test
    fun catalogueSyncReplacesRowsAndFlowsFollow() = runBlocking {
        // An unlimited buffer means send in onEach never suspends the collector while the test
        // body is busy with other calls.
        val counts = Channel<Int>(Channel.UNLIMITED)
        val watcher = dao.observeLiveCount().onEach { counts.send(it) }.launchIn(this)
        // The first emission is the count of the empty table, 0.
        assertEquals(0, counts.receive())

        dao.syncLiveCatalogIncremental(
            listOf(LiveCategoryEntity("2", "Sports", 0), LiveCategoryEntity("1", "News", 1)),
            listOf(channel("1", "Zeta", "2"), channel("2", "Alpha", "2"), channel("3", "Beta", "1")),
        )
        // Drains emissions until one reports 3, skipping any in-between counts; 5 s limits the
        // wait.
        withTimeout(5_000) { while (counts.receive() != 3) Unit }

        // A re-sync after a format change: renamed channel, new URLs, one channel gone.
        dao.syncLiveCatalogIncremental(
            emptyList(),
            listOf(channel("1", "Zeta HD", "2", "http://s/live/u/p/1.ts"), channel("3", "Beta", "1", "http://s/live/u/p/3.ts")),
        )
        // Channel 2 is absent from the re-sync, so the count drops to 2. The watcher is cancelled
        // because runBlocking waits for its child jobs before returning.
        withTimeout(5_000) { while (counts.receive() != 2) Unit }
        watcher.cancel()
        // Beta comes before Zeta HD here, and both rows carry the new names and URLs from the
        // second sync.
        assertEquals(
            listOf(channel("3", "Beta", "1", "http://s/live/u/p/3.ts"), channel("1", "Zeta HD", "2", "http://s/live/u/p/1.ts")),
            dao.observeAllLiveChannels().first(),
        )
        // An empty category list keeps the stored ones, listed by name.
        assertEquals(listOf("News", "Sports"), dao.observeLiveCategories().first().map { it.categoryName })

        dao.syncVodCatalogIncremental(
            listOf(VodCategoryEntity("5", "Action", 0)),
            listOf(VodMovieEntity("7", "Movie", "5", "p", "7.5", "2020", "mkv", "http://s/movie/u/p/7.mkv", 1L)),
        )
        // The same movie id 7 synced again replaces name, format and URL, leaving one row.
        dao.syncVodCatalogIncremental(
            emptyList(),
            listOf(VodMovieEntity("7", "Movie (2020)", "5", "p", "8", "2020", "mp4", "http://s/movie/u/p/7.mp4", 2L)),
        )
        assertEquals(listOf("Movie (2020)" to "http://s/movie/u/p/7.mp4"), dao.observeAllMovies().first().map { it.name to it.streamUrl })
        dao.syncSeriesCatalogIncremental(
            listOf(SeriesCategoryEntity("9", "Drama", 0)),
            listOf(SeriesItemEntity("11", "Show", "9", "c", "plot", "9", "2019", "Drama")),
        )
        assertEquals(listOf("11"), dao.getAllSeriesIds())
        // Vod and series categories are kept apart: each flow returns only its own category.
        assertEquals(listOf("Action", "Drama"), dao.observeVodCategories().first().map { it.categoryName } + dao.observeSeriesCategories().first().map { it.categoryName })

        dao.upsertFavorite(FavoriteEntity("1", "live", "Zeta HD", "", "2", "", "", 1L))
        // The favourite is added first to show that clearing the catalogue empties all three
        // catalogue tables but keeps favourites.
        dao.clearAllServerCatalog()
        assertEquals(listOf(0, 0, 0), listOf(dao.observeLiveCount().first(), dao.observeMoviesCount().first(), dao.observeSeriesCount().first()))
        assertEquals(1, dao.observeFavoritesCount().first())
    }

    @Test
    fun favouritesProgressAndDownloads() = runBlocking {
        dao.upsertFavorite(FavoriteEntity("7", "movie", "Old", "", "5", "", "mp4", 10L))
        // The same content id with a different media type is a separate favourite, so two rows
        // exist.
        dao.upsertFavorite(FavoriteEntity("7", "series", "Show", "", "9", "", "", 20L))
        assertTrue(dao.isFavorite("7", "movie"))
        // The series row, whose last value is 20, comes before the movie row, whose last value is
        // 10.
        assertEquals(listOf("series", "movie"), dao.observeFavorites().first().map { it.mediaType })
        dao.deleteFavorite("7", "movie")
        assertFalse(dao.isFavorite("7", "movie"))

        val progress = WatchProgressEntity("11", "series", "Show", "", "http://s/series/u/p/101.mp4", 5_000L, 60_000L, 1, 1, "101", "Pilot", 1L)
        dao.upsertWatchProgress(progress)
        // The same content id and type replace the earlier row, so 30,000 ms is read back.
        dao.upsertWatchProgress(progress.copy(positionMs = 30_000L, episodeId = "102", updatedAtMs = 2L))
        dao.upsertWatchProgress(progress.copy(contentId = "7", mediaType = "movie", updatedAtMs = 3L))
        assertEquals(30_000L, dao.getWatchProgress("11", "series")?.positionMs)
        // Content 7, updated at 3, comes before content 11, updated at 2.
        assertEquals(listOf("7", "11"), dao.observeWatchProgress().first().map { it.contentId })
        dao.deleteWatchProgress("11", "series")
        assertNull(dao.getWatchProgress("11", "series"))

        val download = DownloadEntity("movie_7", "7", "movie", "Movie", "2020", "", "http://s/movie/u/p/7.mp4", "/tmp/7.mp4", 0L, 0L, "downloading", "", 1L)
        dao.upsertDownload(download)
        dao.upsertDownload(download.copy(downloadId = "ep_101", contentId = "101", updatedAtMs = 0L))
        // Only bytes, status, error and time change; the comparison with a copy of the full entity
        // shows that every other column stays as upserted.
        dao.updateDownloadProgress("movie_7", 512L, 1_024L, "paused", "", 5L)
        assertEquals(download.copy(downloadedBytes = 512L, totalBytes = 1_024L, status = "paused", updatedAtMs = 5L), dao.getDownloadById("movie_7"))
        // Listed in the order they were added, whatever their progress times.
        assertEquals(listOf("movie_7", "ep_101"), dao.observeDownloads().first().map { it.downloadId })
        dao.deleteDownload("movie_7")
        assertNull(dao.getDownloadById("movie_7"))
        // Only ep_101 remains.
        assertEquals(1, dao.observeDownloadsCount().first())
    }

    @Test
    fun recentChannelsKeepTheTenLatest() = runBlocking {
        // Twelve channels with times from 1,000 to 12,000 ms, of which the list keeps ten.
        for (i in 1..12) {
            dao.recordRecentChannel(RecentChannelEntity("$i", "Ch $i", "1", "", "http://s/live/u/p/$i.ts", "", i, i * 1_000L))
        }
        // Recording channel 3 again with the latest time moves it to the front without a
        // duplicate, leaving 3, then 12 down to 4. Channels 1 and 2 drop off.
        dao.recordRecentChannel(RecentChannelEntity("3", "Ch 3", "1", "", "http://s/live/u/p/3.ts", "", 3, 99_000L))
        assertEquals(listOf("3", "12", "11", "10", "9", "8", "7", "6", "5", "4"), dao.observeRecentChannels().first().map { it.streamId })
    }
}
