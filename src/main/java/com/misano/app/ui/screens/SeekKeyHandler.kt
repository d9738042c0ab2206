/*
 * Handles D-pad left and right key-down events by calling pokeControls and then seeking the player
 * back or forward 10000 ms. invoke adapts a Compose KeyEvent to its native event, so an instance
 * can be passed wherever a (KeyEvent) -> Boolean listener is expected.
 */
package com.misano.app.ui.screens

import androidx.compose.ui.input.key.KeyEvent
import com.misano.app.player.VarPlayerEngine

/**
 * Key handler for seeking back and forward.
 *
 * A DPAD_LEFT/RIGHT key-down seeks 10 seconds back/forward.
 */
internal class SeekKeyHandler(
    private val pokeControls: () -> Unit,
    private val playerEngine: VarPlayerEngine,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = handleKey(event.nativeKeyEvent)

    /**
     * Returns true only for a left or right key-down, which consumes it. Key-ups and all other
     * keys return false and go on to other handlers.
     */
    fun handleKey(keyEvent: android.view.KeyEvent): Boolean {
        if (keyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            when (keyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    pokeControls()
                    playerEngine.seekBy(-10000L)
                    return true
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    pokeControls()
                    playerEngine.seekBy(10000L)
                    return true
                }
            }
        }
        return false
    }
}
