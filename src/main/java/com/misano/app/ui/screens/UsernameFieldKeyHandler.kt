/*
 * Acts as the username field's key callback of type (KeyEvent) -> Boolean, where true means the
 * event was consumed. Only key-down events are inspected. D-pad up has no branch and returns false
 * like any other key.
 */
package com.misano.app.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController

// D-pad down moves focus to the password field; center/enter opens the keyboard without consuming the event.
internal class UsernameFieldKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: ColumnScope,
    private val passwordFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        return when (nativeEvent.action) {
            NativeKeyEvent.ACTION_DOWN -> {
                when (nativeEvent.keyCode) {
                    NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                        with(scope) {
                            // Exceptions from the focus request are swallowed, and the D-pad down
                            // event is still consumed.
                            runCatching { passwordFocusRequester.requestFocus() }
                        }
                        true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_CENTER,
                    NativeKeyEvent.KEYCODE_ENTER -> {
                        // A null keyboardController means no keyboard is shown, but the event
                        // still passes on.
                        keyboardController?.show()
                        false
                    }
                    else -> false
                }
            }
            else -> false
        }
    }
}
