/*
 * Moves focus to the primary control only when the controls are shown and no modal is open.
 */
package com.misano.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * With the controls shown and no modal open, waits one frame and then moves focus to
 * [primaryFocusRequester].
 */
internal suspend fun requestPrimaryFocusWhenVisible(
    anyModalOpen: Boolean,
    controlsVisible: MutableState<Boolean>,
    primaryFocusRequester: FocusRequester,
) {
    if (!controlsVisible.value || anyModalOpen) return

    // Suspends until the next frame before asking for focus; any exception from requestFocus is
    // caught and dropped.
    withFrameNanos { }
    runCatching { primaryFocusRequester.requestFocus() }
}
