/*
 * Drives MediaDownloadManager against the StandIns server and an in-memory Room database, then
 * checks the download rows and the file on disk for pause, resume, delete and refusal. setUp
 * copies stubs/data into a temporary folder, gives the first catalogue movie 48 MiB of seeded
 * random bytes, and starts the server on that copy. Each test starts a download with start and
 * waits on row states with awaitRow, which polls the DAO. The tests poll because the manager
 * updates rows on its own schedule, so each row assertion follows an awaitRow for the status it
 * expects.
 */
package com.misano.app.data.download

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.local.MisaNoDao
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MediaType
import com.misano.stubs.StandIns
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads from the stand-in panel into the real Room schema. */
@RunWith(RobolectricTestRunner::class)
class MediaDownloadManagerTest {
    /**
     * A new folder for each test, so the edited catalogue and big.mp4 never carry over from one
     * test to the next.
     */
    @get:Rule val temp = TemporaryFolder()

    private lateinit var standIns: StandIns
    private lateinit var db: MisaNoDatabase
    private lateinit var manager: MediaDownloadManager
    private lateinit var source: ByteArray

    @Before
    fun setUp() {
        // Movie 1001 gets a file large enough to be paused on its way (the stand-in does not pace).
        val data = temp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        // Seed 7 gives the same bytes on every run, and 48 MiB (50,331,648 bytes) leaves time to
        // pause before the transfer ends; source is what the finished file is compared with.
        source = Random(7).nextBytes(48 * 1024 * 1024)
        File(data, "media/big.mp4").writeBytes(source)
        val catalogue = JSONObject(File(data, "catalogue.json").readText())
        // Points the first movies entry at big.mp4. The tests fetch movie 1001 and expect the full
        // size of source, so that entry must be 1001.
        catalogue.getJSONArray("movies").getJSONObject(0).put("file", "big.mp4")
        File(data, "catalogue.json").writeText(catalogue.toString())
        standIns = StandIns(data).start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // In-memory, so each test starts with no download rows, and tearDown's close discards
        // them.
        db = Room.inMemoryDatabaseBuilder(context, MisaNoDatabase::class.java).build()
        manager = MediaDownloadManager(context, db.misaNoDao())
    }

    @After
    fun tearDown() {
        db.close()
        standIns.close()
    }

    /**
     * The id serves as both download id and content id, and the path is appended to the server
     * URL.
     */
    private fun start(id: String, path: String) = manager.startOrResumeDownload(
        downloadId = id, contentId = id, mediaType = MediaType.MOVIE, title = id, subtitle = "",
        posterUrl = "", sourceUrl = standIns.url + path,
    )

    /** Polls the row until [done] holds (10 s at most). */
    private fun awaitRow(id: String, done: (DownloadEntity) -> Boolean): DownloadEntity {
        // The deadline uses wall-clock time. After 10 s, check throws IllegalStateException naming
        // the last row it saw.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val row = runBlocking { db.misaNoDao().getDownloadById(id) }
            if (row != null && done(row)) return row
            check(System.currentTimeMillis() < until) { "row $id stayed $row" }
            Thread.sleep(2)
        }
    }

    @Test
    fun pausedDownloadResumesWithARangeRequestToTheFullFileAndDeleteRemovesIt() {
        start("movie_1001", "/movie/demo/demo123/1001.mp4")
        // Waits only for the row to exist, to learn the file path, then spins until bytes arrive
        // so that the pause lands mid-transfer.
        val file = File(awaitRow("movie_1001") { true }.localFilePath)
        while (file.length() == 0L) Thread.sleep(1)
        manager.pauseDownload("movie_1001")

        val paused = awaitRow("movie_1001") { it.status == DownloadStatus.PAUSED.id }
        // The partial file holds at least one byte and is one or more bytes short, the row's
        // downloadedBytes matches the disk, and totalBytes already holds the full size.
        assertTrue(file.length() in 1 until source.size)
        assertEquals(file.length(), paused.downloadedBytes)
        assertEquals(source.size.toLong(), paused.totalBytes)

        // A byte changed in the partial file survives the resume: only the rest is fetched.
        val head = file.readBytes().also { it[0] = (it[0] + 1).toByte() }
        file.writeBytes(head)
        manager.resumeDownload("movie_1001")
        val done = awaitRow("movie_1001") { it.status == DownloadStatus.COMPLETED.id }
        assertEquals(source.size.toLong(), done.downloadedBytes)
        assertArrayEquals(source.copyOf().also { it[0] = head[0] }, file.readBytes())

        manager.deleteDownload("movie_1001")
        // Deletion is also awaited by polling the row before the file's absence is checked.
        while (runBlocking { db.misaNoDao().getDownloadById("movie_1001") } != null) Thread.sleep(2)
        assertFalse(file.exists())
    }

    @Test
    fun aPauseAfterAQuickPauseAndResumeStillStopsTheDownload() {
        // Each write of the row takes 300 ms (a slow disk), so the paused job ends after the resumed one began.
        val dao = db.misaNoDao()
        // Delegates every DAO call to the real DAO except these two writes, which each wait 300 ms
        // first.
        manager = MediaDownloadManager(ApplicationProvider.getApplicationContext(), object : MisaNoDao by dao {
            override suspend fun upsertDownload(download: DownloadEntity) {
                delay(300)
                dao.upsertDownload(download)
            }

            override suspend fun updateDownloadProgress(
                downloadId: String, downloadedBytes: Long, totalBytes: Long, status: String, errorMessage: String, updatedAtMs: Long,
            ) {
                delay(300)
                dao.updateDownloadProgress(downloadId, downloadedBytes, totalBytes, status, errorMessage, updatedAtMs)
            }
        })
        start("movie_1001", "/movie/demo/demo123/1001.mp4")
        val file = File(awaitRow("movie_1001") { true }.localFilePath)
        while (file.length() == 0L) Thread.sleep(1)
        // Pausing and resuming back to back means the paused job's late PAUSED write comes after
        // the resumed job started, so the row shows PAUSED and then DOWNLOADING.
        manager.pauseDownload("movie_1001")
        manager.resumeDownload("movie_1001")
        awaitRow("movie_1001") { it.status == DownloadStatus.PAUSED.id }
        awaitRow("movie_1001") { it.status == DownloadStatus.DOWNLOADING.id }

        // This pause must stop the job that the resume started, not be mistaken for the earlier
        // pause.
        manager.pauseDownload("movie_1001")
        awaitRow("movie_1001") { it.status == DownloadStatus.PAUSED.id }
        val size = file.length()
        // Two seconds without growth shows that no job is still writing. The row must still read
        // PAUSED, with no late DOWNLOADING write over it.
        Thread.sleep(2_000)
        assertEquals(size, file.length())
        assertEquals(DownloadStatus.PAUSED.id, awaitRow("movie_1001") { true }.status)
    }

    @Test
    fun refusedDownloadsAndPlaylistsFailWithTheirError() {
        // Both downloads run at once and each must fail with its own message: the disabled account
        // path with the HTTP 403 text, and the .m3u8 path with the stream-format text.
        start("refused", "/movie/disabled/disabled123/1002.mp4")
        start("playlist", "/live/demo/demo123/101.m3u8")
        val refused = awaitRow("refused") { it.status == DownloadStatus.FAILED.id }
        assertEquals("Provider does not allow downloading this item (HTTP 403)", refused.errorMessage)
        val playlist = awaitRow("playlist") { it.status == DownloadStatus.FAILED.id }
        assertEquals("Stream format cannot be saved directly", playlist.errorMessage)
    }
}
