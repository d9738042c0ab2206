/*
 * Passes each Boolean given to invoke straight to the view model's setDefaultFullscreenPlayer.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class SetDefaultFullscreenPlayerRef(private val viewModel: MisaNoViewModel) : (
    Boolean
) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDefaultFullscreenPlayer(enabled)
    }
}
