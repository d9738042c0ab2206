/*
 * Clears the view model's download playback error when this Compose disposable effect leaves
 * composition, through dispose.
 */
package com.misano.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.misano.app.viewmodel.MisaNoViewModel

class ClearDownloadPlaybackErrorEffect(
    private val viewModel: MisaNoViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearDownloadPlaybackError()
    }
}
