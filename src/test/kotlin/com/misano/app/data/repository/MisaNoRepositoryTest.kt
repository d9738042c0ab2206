package com.misano.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.local.PreferencesRepository
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.WatchProgress
import com.misano.app.data.remote.ApiResult
import com.misano.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository against the stand-in panel, with the real Room schema and DataStore. */
@RunWith(RobolectricTestRunner::class)
class MisaNoRepositoryTest {
    /**
     * Deleted after each test, so edits to the copy never reach stubs/data.
     */
    @get:Rule val temp = TemporaryFolder()

    private lateinit var data: File
    private lateinit var standIns: StandIns
    private lateinit var db: MisaNoDatabase
    private lateinit var repository: MisaNoRepository

    @Before
    fun setUp() = runBlocking {
        data = temp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        standIns = StandIns(data).start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Built fresh for each test, so no rows carry over between tests.
        db = Room.inMemoryDatabaseBuilder(context, MisaNoDatabase::class.java).build()
        repository = MisaNoRepository(context, db.misaNoDao(), PreferencesRepository(context))
        val login = repository.loginXtream(standIns.url, "demo", "demo123", rememberCredentials = true)
        // Every test needs this session; a failed login stops here and shows its result in the
        // message.
        assertTrue("login: $login", login is ApiResult.Success)
    }

    @After
    fun tearDown() = runBlocking {
        // Logout runs while the database is still open, since the repository works through its
        // DAO.
        repository.logout()
        db.close()
        standIns.close()
    }

    /**
     * Read from the working copy on each call, so a test sees its own edits.
     */
    private fun catalogue() = JSONObject(File(data, "catalogue.json").readText())

    @Test
    fun syncStoresCatalogueSkipsWithin15MinutesAndForcedRefreshTakesChanges() = runBlocking {
        val catalogue = catalogue()
        val first = repository.syncAllCatalog() as ApiResult.Success
        // Each stored count must equal the length of the matching array in catalogue.json.
        assertEquals(catalogue.getJSONArray("live").length(), repository.liveCountFlow.first())
        assertEquals(catalogue.getJSONArray("movies").length(), repository.moviesCountFlow.first())
        assertEquals(catalogue.getJSONArray("series").length(), repository.seriesCountFlow.first())
        assertEquals(catalogue.getJSONArray("liveCategories").length(), repository.liveCategoriesFlow.first().size)
        // The sync result's moviesCount matches what the database now holds.
        assertEquals(repository.moviesCountFlow.first(), first.data.moviesCount)

        // The server renames a channel.
        val channel = catalogue.getJSONArray("live").getJSONObject(0)
        channel.put("name", "Renamed Channel")
        File(data, "catalogue.json").writeText(catalogue.toString())
        // Read with get and toString, so the id compares as text with streamId whether the JSON
        // holds it as a number or a string.
        val channelId = channel.get("id").toString()

        // Within 15 minutes of the last sync nothing is fetched: the stored name stays.
        val skipped = repository.syncAllCatalog() as ApiResult.Success
        // An unchanged syncedAtMs shows this call skipped the sync and returned the last result.
        assertEquals(first.data.syncedAtMs, skipped.data.syncedAtMs)
        assertFalse(repository.liveChannelsFlow.first().any { it.name == "Renamed Channel" })

        // A forced refresh brings the new name.
        val forced = repository.syncAllCatalog(forceRefresh = true) as ApiResult.Success
        // Compared with >= rather than >, because both syncs may fall in the same millisecond.
        assertTrue(forced.data.syncedAtMs >= first.data.syncedAtMs)
        // single requires exactly one stored row for that id, and that row now carries the new
        // name.
        assertEquals("Renamed Channel", repository.liveChannelsFlow.first().single { it.streamId == channelId }.name)
    }

    @Test
    fun favouriteTogglesAndWatchProgressKeepsOnlyVodPastFiveSeconds() = runBlocking {
        // The first toggle adds the favourite; the same call again removes it.
        repository.toggleFavorite("1001", MediaType.MOVIE, "The Last Signal", "")
        val favourites = repository.favoritesFlow.first()
        // The key form the screens look up.
        assertEquals(listOf("${MediaType.MOVIE.id}:1001"), favourites.map { "${it.mediaType}:${it.contentId}" })
        repository.toggleFavorite("1001", MediaType.MOVIE, "The Last Signal", "")
        assertTrue(repository.favoritesFlow.first().isEmpty())

        // durationMs is fixed at 120_000 so that fractions are easy to check.
        fun progress(id: String, type: MediaType, positionMs: Long) = WatchProgress(
            contentId = id, mediaType = type, title = "t", posterUrl = "", streamUrl = "http://x/$id.mp4",
            positionMs = positionMs, durationMs = 120_000L, seasonNumber = 0, episodeNumber = 0,
            episodeId = "", episodeTitle = "",
        )
        // Live progress is never stored.
        repository.saveWatchProgress(progress("101", MediaType.LIVE, 60_000L))
        // 4_999 ms is below five seconds, so it is dropped, while the 60_000 ms entry is kept.
        repository.saveWatchProgress(progress("1002", MediaType.MOVIE, 4_999L))
        repository.saveWatchProgress(progress("1001", MediaType.MOVIE, 60_000L))
        assertNull(repository.getWatchProgress("101", MediaType.LIVE))
        assertNull(repository.getWatchProgress("1002", MediaType.MOVIE))
        val saved = repository.getWatchProgress("1001", MediaType.MOVIE)!!
        assertEquals(60_000L, saved.positionMs)
        // 60_000 / 120_000 gives 0.5.
        assertEquals(0.5f, saved.progressFraction)
        // Only the one kept entry appears in the flow.
        assertEquals(listOf("1001"), repository.watchProgressFlow.first().map { it.contentId })
    }
}
