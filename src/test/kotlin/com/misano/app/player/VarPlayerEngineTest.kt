package com.misano.app.player

import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.model.MediaType
import com.misano.app.data.model.PlaybackRequest
import com.misano.stubs.StandIns
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The engine plays the stand-in panel's streams in the Robolectric host, given a device's decoders. */
@RunWith(RobolectricTestRunner::class)
class VarPlayerEngineTest {
    private lateinit var standIns: StandIns
    private lateinit var engine: VarPlayerEngine

    @Before
    fun setUp() {
        DeviceCodecs.install()
        standIns = StandIns().start()
        engine = VarPlayerEngine(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        engine.release()
        standIns.close()
    }

    /** Runs the main looper (and with it the fake clock the player's threads follow) until [done]. */
    private fun runUntil(what: String, done: (PlayerUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done(engine.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "no $what: ${engine.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    @Test
    fun movieFallsBackToItsFallbackUrlPlaysAndListsTracks() {
        val panel = "${standIns.url}/movie/demo/demo123"
        engine.play(
            PlaybackRequest(
                contentId = "1001", title = "The Last Signal", mediaType = MediaType.MOVIE,
                streamUrl = "$panel/9999.mp4", fallbackStreamUrl = "$panel/1001.mp4",
            ),
        )
        runUntil("playing") { it.isPlaying }
        runUntil("position") { it.currentPositionMs >= 1_000 }
        val state = engine.uiState.value
        assertEquals(5_000.0, state.durationMs.toDouble(), 100.0)
        assertEquals(listOf("Auto", "120p"), state.videoTracks.map { it.label.substringBefore(" (") })

        // Subtitles start off; choosing the movie's track turns it on.
        assertEquals(listOf(true, false), state.subtitleTracks.map { it.isSelected })
        engine.selectSubtitleTrack(state.subtitleTracks[1])
        runUntil("subtitle on") { it.subtitleTracks.getOrNull(1)?.isSelected == true }
        // Tower-SD mode caps the video and leaves the chosen subtitle on.
        engine.setTowerSdMode(true)
        val parameters = engine.playerInstance!!.trackSelectionParameters
        assertEquals(480, parameters.maxVideoHeight)
        assertTrue(C.TRACK_TYPE_TEXT !in parameters.disabledTrackTypes)
    }

    @Test
    fun liveStreamFailingInItsFormatSwitchesToTheOther() {
        // A panel URL without an extension is refused; the engine then asks for the HLS form.
        engine.play(
            PlaybackRequest(
                contentId = "101", title = "beIN Sports 1 HD", mediaType = MediaType.LIVE,
                streamUrl = "${standIns.url}/live/demo/demo123/101",
            ),
        )
        runUntil("playing") { it.isPlaying }
        assertTrue(engine.uiState.value.errorMessage == null)
        assertEquals(MediaType.LIVE, engine.uiState.value.activeRequest?.mediaType)
    }
}
