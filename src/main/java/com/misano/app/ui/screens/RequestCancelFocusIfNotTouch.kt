/*
 * When input is not in touch mode, such as keyboard or D-pad navigation, moves focus to a cancel
 * control and ignores any exception the focus request throws.
 */
package com.misano.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

internal suspend fun requestCancelFocusIfNotTouch(
    inputModeManager: InputModeManager,
    cancelFocusRequester: FocusRequester
) {
    if (inputModeManager.inputMode != InputMode.Touch) {
        runCatching {
            cancelFocusRequester.requestFocus()
        }
    }
}
