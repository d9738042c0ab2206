/*
 * Checks the player against a 20-second movie made with ffmpeg by looping the served file:
 * play/pause, a 10-second D-pad seek, one video track, choosing a subtitle, changing the aspect,
 * entering picture-in-picture, and saving the position when the player is left. The player is
 * reached through the Movies screens, and the test reads the engine's uiState directly to confirm
 * each step.
 */
package com.misano.app.jobs

import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Job 10: the player's play/pause, seeking with the D-pad, the video and subtitle tracks, the
 * aspect mode, picture-in-picture and the watch position saved as it plays.
 */
class PlayerJobTest : AppHarness() {

    @Test
    fun controlsTracksAspectAndSavedPosition() {
        // A 20 s movie (the stand-in's looped four times): positions are saved only past 5 s.
        val movie = File(data, "media/movie.mp4")
        val looped = File(data, "media/looped.mp4")
        // -stream_loop 3 plays the input four times, and -c copy joins the streams without
        // re-encoding. waitFor() blocks until ffmpeg ends, which has to happen before the file is
        // copied.
        ProcessBuilder("ffmpeg", "-v", "error", "-stream_loop", "3", "-i", movie.path, "-map", "0", "-c", "copy", looped.path)
            .inheritIO().start().waitFor()
        looped.copyTo(movie, overwrite = true)
        loginXtream()
        val viewModel = ViewModelProvider(app.activity)[MisaNoViewModel::class.java]
        val engine = viewModel.playerEngine
        tap("home_tile_movies", 2.0)
        waitFor("the movies") { exists("movie_card_1001") }
        tap("movie_card_1001", 2.0)
        tap("movie_play_button", 2.0)
        // A duration over 15 s shows that the looped file is the one playing.
        waitFor("playback", 20.0) { engine.uiState.value.isPlaying && engine.uiState.value.durationMs > 15_000 }
        assertTrue(exists("player_controls") && exists("The Last Signal"))

        tap("player_play_pause")
        waitFor("the pause") { !engine.uiState.value.isPlaying }
        tap("player_play_pause")
        waitFor("play again") { engine.uiState.value.isPlaying }
        // With the controls hidden, the D-pad seeks 10 s.
        waitFor("the controls to hide") { !exists("player_controls") }
        val before = engine.uiState.value.currentPositionMs
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // The test accepts 9 s instead of 10 s to leave room for playback timing.
        waitFor("the seek") { engine.uiState.value.currentPositionMs >= before + 9_000 }

        val state = engine.uiState.value
        // Auto and off entries are left out of the count, so this requires exactly one real video
        // track.
        assertEquals(1, state.videoTracks.count { !it.isAutoOrOff })
        tap("player_subtitles_button")
        // The subtitle track is picked from the state taken before the tap, and its id builds the
        // tag of the row to tap.
        val english = state.subtitleTracks.first { !it.isAutoOrOff }
        tap("player_track_${english.id}")
        waitFor("the subtitle track") { engine.uiState.value.subtitleTracks.first { it.id == english.id }.isSelected }

        // The aspect mode is compared through the button's whole semantics config as a string, so
        // any change in its semantics counts as a switch.
        val aspectBefore = node("player_aspect_button").fetchSemanticsNode().config.toString()
        tap("player_aspect_button")
        assertTrue(node("player_aspect_button").fetchSemanticsNode().config.toString() != aspectBefore)

        // Picture-in-picture is entered only once the package manager reports the feature.
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        tap("player_pip_button")
        assertTrue(app.activity.isInPictureInPictureMode)

        // Leaving the player saves where it stood.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        settle(2.0)
        val saved = runBlocking { viewModel.repository.getWatchProgress("1001", MediaType.MOVIE) }
        // The check needs more than 10 s, which only a position past the seek can give. A null
        // record counts as 0 and fails, with the record shown in the message.
        assertTrue("saved $saved", (saved?.positionMs ?: 0) > 10_000)
    }

    /**
     * A key press is sent as a down event and then an up event on the UI thread, followed by a
     * wait for the player to react.
     */
    private fun key(code: Int) {
        app.runOnUiThread {
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        settle(1.0)
    }
}
