/*
 * Holds the nullable window and the player engine until Compose calls dispose, which happens when
 * the effect leaves composition or its keys change.
 */
package com.misano.app.ui.screens

import com.misano.app.player.VarPlayerEngine

/**
 * DisposableEffect 清理回調：清除螢幕常亮旗標並停止目前串流。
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
