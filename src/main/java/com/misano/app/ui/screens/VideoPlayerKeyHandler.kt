/*
 * Routes player key events by key code. Key-downs map to play/pause, system volume, live channel
 * zapping, 10-second seeks, controls visibility and menu toggling, and most branches also call
 * pokeControls. The MutableState holders are shared with the caller, so writes here are visible to
 * the screen and are read again on the next event. The plain Boolean flags are fixed when the
 * handler is built, so a new handler is needed when they change. consumeNextCenterUp links a
 * center or enter DOWN handled here to swallowing its matching UP. Returning true consumes the
 * event; false lets focus traversal or other handlers act.
 */
package com.misano.app.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.misano.app.player.VarPlayerEngine

/**
 * Key event handler of the full-screen player.
 *
 * All the state and callbacks it needs are passed in through the constructor.
 */
internal class VideoPlayerKeyHandler(
    private val pokeControls: () -> Unit,
    private val playerEngine: VarPlayerEngine,
    private val hasLiveChannelZapping: Boolean,
    private val anyModalOpen: Boolean,
    private val onNextChannel: () -> Unit,
    private val onPreviousChannel: () -> Unit,
    private val isLive: Boolean,
    // Shared state, read and written through MutableState / MutableLongState
    private val exiting: MutableState<Boolean>,
    private val consumeNextCenterUp: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val zapBannerVisible: MutableState<Boolean>,
    private val lastZapMs: MutableLongState,
    private val lastInteractionMs: MutableLongState,
    private val rootFocused: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = handleKey(event.nativeKeyEvent)
    
    fun handleKey(keyEvent: android.view.KeyEvent): Boolean {
        // While exiting, every event is consumed, so nothing reaches the player or the focus
        // system.
        if (exiting.value) return true
        val action = keyEvent.action
        val code = keyEvent.keyCode
        // When a center-key DOWN was handled here, the UP that follows is swallowed.
        if (
            action == android.view.KeyEvent.ACTION_UP &&
            (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                code == android.view.KeyEvent.KEYCODE_ENTER ||
                code == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) &&
            consumeNextCenterUp.value
        ) {
            // The flag is cleared here, so only one UP is swallowed for each handled DOWN. A later
            // UP falls past the ACTION_DOWN check and returns false.
            consumeNextCenterUp.value = false
            return true
        }
        if (action == android.view.KeyEvent.ACTION_DOWN) {
            when (code) {
                // ── Media keys ──
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    pokeControls()
                    playerEngine.togglePlayPause()
                    return true
                }
                // ── Volume (system volume) ──
                android.view.KeyEvent.KEYCODE_VOLUME_UP -> {
                    pokeControls()
                    playerEngine.adjustSystemVolume(true)
                    return true
                }
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    pokeControls()
                    playerEngine.adjustSystemVolume(false)
                    return true
                }
                // ── Channel zapping: up/down change the live channel ──
                android.view.KeyEvent.KEYCODE_DPAD_UP,
                android.view.KeyEvent.KEYCODE_CHANNEL_UP -> {
                    // Zapping applies only when it is enabled and no modal is open; up selects
                    // onNextChannel. With the controls hidden, the zap banner is shown and
                    // lastZapMs is stamped. With the controls shown, lastInteractionMs is
                    // refreshed instead.
                    if (hasLiveChannelZapping && !anyModalOpen) {
                        if (!controlsVisible.value) {
                            zapBannerVisible.value = true
                            lastZapMs.longValue = System.currentTimeMillis()
                        } else {
                            lastInteractionMs.longValue = System.currentTimeMillis()
                        }
                        onNextChannel()
                        return true
                    }
                    // Without zapping, the key returns false after pokeControls, so it can move
                    // focus between controls.
                    pokeControls()
                    return false
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN,
                android.view.KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    // Same rules as the up branch, but calls onPreviousChannel.
                    if (hasLiveChannelZapping && !anyModalOpen) {
                        if (!controlsVisible.value) {
                            zapBannerVisible.value = true
                            lastZapMs.longValue = System.currentTimeMillis()
                        } else {
                            lastInteractionMs.longValue = System.currentTimeMillis()
                        }
                        onPreviousChannel()
                        return true
                    }
                    pokeControls()
                    return false
                }
                // ── Playback ──
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Seeking is skipped for live streams, when a modal is open, or when the
                    // controls are shown and focus is not on the root, so the key can move focus
                    // instead. Example: controls visible and rootFocused false returns false;
                    // controls hidden seeks by -10000 ms and returns true.
                    if (isLive || anyModalOpen ||
                        (controlsVisible.value && !rootFocused.value)) {
                        pokeControls()
                        return false
                    }
                    pokeControls()
                    playerEngine.seekBy(-10000L)
                    return true
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Same rule as left, seeking by +10000 ms.
                    if (isLive || anyModalOpen ||
                        (controlsVisible.value && !rootFocused.value)) {
                        pokeControls()
                        return false
                    }
                    pokeControls()
                    playerEngine.seekBy(10000L)
                    return true
                }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                android.view.KeyEvent.KEYCODE_ENTER,
                android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // With the controls hidden, the press only calls pokeControls and marks the
                    // matching UP to be swallowed, so the release is not passed on.
                    if (!controlsVisible.value) {
                        consumeNextCenterUp.value = true
                        pokeControls()
                        return true
                    }
                    // With the controls shown and focus on the root, the press hides the controls,
                    // and its UP is swallowed too.
                    if (rootFocused.value) {
                        consumeNextCenterUp.value = true
                        controlsVisible.value = false
                        return true
                    }
                    // Focus is on a control, so the press is left to that control by returning
                    // false, and only the interaction time is refreshed.
                    lastInteractionMs.longValue = System.currentTimeMillis()
                    return false
                }
                android.view.KeyEvent.KEYCODE_SPACE -> {
                    pokeControls()
                    playerEngine.togglePlayPause()
                    return true
                }
                android.view.KeyEvent.KEYCODE_MENU -> {
                    // MENU toggles: it hides visible controls and otherwise calls pokeControls. It
                    // is always consumed.
                    if (controlsVisible.value) controlsVisible.value = false
                    else pokeControls()
                    return true
                }
                else -> {
                    // Unmatched key-downs still call pokeControls but return false, so default
                    // handling runs.
                    pokeControls()
                    return false
                }
            }
        }
        // Key-ups, other than a swallowed center UP, and all other actions are never consumed.
        return false
    }
}
