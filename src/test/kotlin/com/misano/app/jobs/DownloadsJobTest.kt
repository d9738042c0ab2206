package com.misano.app.jobs

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.misano.app.data.local.DownloadEntity
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.model.DownloadStatus
import com.misano.app.data.model.MediaType
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Job 12: a download cut off while running is paused and resumed (the partial file grows by a
 * Range request), played from the file and deleted; a download the panel cannot serve shows its
 * error.
 */
class DownloadsJobTest : AppHarness() {

    private val source = Random(7).nextBytes(4 * 1024 * 1024)

    init {
        // Movie 1001 gets a larger file of its own; movie 1002 a file the panel does not have.
        File(data, "media/big.mp4").writeBytes(source)
        val catalogue = JSONObject(File(data, "catalogue.json").readText())
        catalogue.getJSONArray("movies").getJSONObject(0).put("file", "big.mp4")
        catalogue.getJSONArray("movies").getJSONObject(1).put("file", "missing.mp4")
        File(data, "catalogue.json").writeText(catalogue.toString())
    }

    @Test
    fun pauseResumePlayDeleteAndAFailedDownload() {
        loginXtream()
        tap("home_tile_movies")
        waitFor("movies") { exists("movie_card_1002") }
        // A plain click: scrolling the poster grid to the card never settles in the host.
        node("movie_card_1002").performClick()
        waitFor("details") { exists("movie_download_button") }
        node("movie_download_button").performClick()
        settle()
        Espresso.pressBackUnconditionally()
        settle()
        Espresso.pressBackUnconditionally()
        waitFor("home") { exists("home_screen") }

        // Movie 1001 as a download left running when the app stopped: its first megabyte on disk.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "var_tv_downloads/movie_1001.mp4")
        file.parentFile!!.mkdirs()
        val head = source.copyOf(1024 * 1024).also { it[0] = (it[0] + 1).toByte() }
        file.writeBytes(head)
        val dao = MisaNoDatabase.getInstance(context).misaNoDao()
        runBlocking {
            dao.upsertDownload(
                DownloadEntity(
                    downloadId = "movie_1001", contentId = "1001", mediaType = MediaType.MOVIE.id,
                    title = "The Last Signal", subtitle = "2021", posterUrl = "",
                    sourceUrl = "${standIns.url}/movie/demo/demo123/1001.mp4", localFilePath = file.absolutePath,
                    downloadedBytes = head.size.toLong(), totalBytes = source.size.toLong(),
                    status = DownloadStatus.DOWNLOADING.id, errorMessage = "", updatedAtMs = 0L,
                ),
            )
        }

        tap("home_tile_downloads")
        waitFor("downloads") { exists("download_card_movie_1001") }
        assertTrue(exists("25%") && exists("HTTP 404") && exists("download_retry_movie_1002"))
        tap("download_pause_movie_1001")
        waitFor("paused") { exists("download_resume_movie_1001") }
        tap("download_resume_movie_1001")
        waitFor("completed") { exists("download_play_movie_1001") }
        // The first byte differs from the panel's: only a Range request for the rest keeps it.
        assertArrayEquals(source.copyOf().also { it[0] = head[0] }, file.readBytes())

        tap("download_play_movie_1001")
        waitFor("player") { exists("player_root") }
        waitFor("leaving the player") {
            app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
            settle()
            !exists("player_root")
        }
        waitFor("downloads again") { exists("download_delete_movie_1001") }
        tap("download_delete_movie_1001")
        waitFor("deleted") { !exists("download_card_movie_1001") }
        assertFalse(file.exists())
    }
}
