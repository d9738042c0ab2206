/*
 * Acts as a key-event callback of type (KeyEvent) -> Boolean for a password field, where true
 * means the event was consumed. Only key-down events are inspected. Key-up and every other action
 * return false, so default handling still runs.
 */
package com.misano.app.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController

// D-pad up/down move focus to the username field / login button; center/enter opens the keyboard.
internal class PasswordFieldKeyHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: ColumnScope,
    private val usernameFocusRequester: FocusRequester,
    private val loginButtonFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        return when (nativeEvent.action) {
            NativeKeyEvent.ACTION_DOWN -> {
                when (nativeEvent.keyCode) {
                    NativeKeyEvent.KEYCODE_DPAD_UP -> {
                        with(scope) {
                            // Any exception from the focus request is swallowed, and the event is
                            // still reported as consumed.
                            runCatching { usernameFocusRequester.requestFocus() }
                        }
                        true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                        with(scope) {
                            // As with D-pad up, a failed focus request is ignored and the key
                            // press is still consumed.
                            runCatching { loginButtonFocusRequester.requestFocus() }
                        }
                        true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_CENTER,
                    NativeKeyEvent.KEYCODE_ENTER -> {
                        // keyboardController may be null, and then no keyboard is shown.
                        keyboardController?.show()
                        // Returning false leaves the event unconsumed, so the text field still
                        // receives it.
                        false
                    }
                    else -> false
                }
            }
            else -> false
        }
    }
}
