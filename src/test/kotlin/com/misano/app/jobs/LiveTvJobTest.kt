package com.misano.app.jobs

import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.misano.app.player.VarPlayerEngine
import com.misano.app.viewmodel.MisaNoViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Job 7: Live TV's packages and channels, the tower-SD filter, a channel's now/next guide, the
 * favourite star, playing a channel (the other format when the first fails) and channel up/down.
 */
class LiveTvJobTest : AppHarness() {

    @Test
    fun channelsFilterGuideFavouritePlaybackAndZapping() {
        loginXtream()
        val engine = ViewModelProvider(app.activity)[MisaNoViewModel::class.java].playerEngine
        tap("home_tile_live", 2.0)
        waitFor("the channels") { exists("live_channel_101") }

        tap("live_cat_2")
        assertTrue(exists("live_channel_201") && !exists("live_channel_101"))
        tap("live_cat_1")
        tap("live_tower_sd_filter")
        assertTrue(exists("live_channel_102") && exists("live_channel_103") && !exists("live_channel_101"))
        tap("live_tower_sd_filter")

        tap("live_fav_101")
        tap("live_cat_favorites")
        assertTrue(exists("live_channel_101") && !exists("live_channel_102"))
        tap("live_cat_1")

        // The channel's stream file is missing: the .ts fails and the app turns to the .m3u8,
        // which plays once the file is back.
        val media = File(data, "media/live.ts")
        val hidden = File(data, "media/live.bak").also { media.renameTo(it) }
        tap("live_channel_101")
        // The guide repeats these three from 00:00 UTC: now and next are two of them.
        val guide = listOf("Premier League Live", "beIN Magazine", "الدوري الإسباني: ملخص")
        waitFor("the guide") { guide.count { exists(it) } == 2 }
        waitFor("the other format", 30.0) { loadedUri(engine).endsWith("101.m3u8") }
        hidden.renameTo(media)
        waitFor("playback", 40.0) { engine.uiState.value.isPlaying }
        assertEquals("101", engine.uiState.value.activeRequest?.contentId)

        tap("live_fullscreen_button", 2.0)
        waitFor("the player") { exists("player_root") }
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        waitFor("the next channel") { engine.uiState.value.activeRequest?.contentId == "102" }
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitFor("the channel before") { engine.uiState.value.activeRequest?.contentId == "101" }
        assertFalse(exists("player_error"))
    }

    private fun loadedUri(engine: VarPlayerEngine): String {
        var uri = ""
        app.runOnUiThread { uri = engine.playerInstance?.currentMediaItem?.localConfiguration?.uri.toString() }
        return uri
    }

    private fun key(code: Int) {
        app.runOnUiThread {
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        settle(1.5)
    }
}
