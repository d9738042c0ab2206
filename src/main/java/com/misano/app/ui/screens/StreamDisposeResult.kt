/*
 * Holds the nullable window and the player engine until Compose calls dispose, which happens when
 * the effect leaves composition or its keys change.
 */
package com.misano.app.ui.screens

import com.misano.app.player.VarPlayerEngine

/**
 * DisposableEffect cleanup: clears the keep-screen-on flag and stops the current stream.
 */
internal class StreamDisposeResult(
    private val window: android.view.Window?,
    private val playerEngine: VarPlayerEngine,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // A null window skips clearing the flag, but the stream is still stopped.
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playerEngine.stopActiveStreamOnly(true)
    }
}
