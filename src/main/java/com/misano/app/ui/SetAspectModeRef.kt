/*
 * Turns the view model's setAspectMode into a one-argument function object, and each invoke passes
 * the mode through unchanged.
 */
package com.misano.app.ui

import com.misano.app.data.model.VideoAspectMode
import com.misano.app.viewmodel.MisaNoViewModel

internal class SetAspectModeRef(private val viewModel: MisaNoViewModel) : (
    VideoAspectMode
) -> Unit {
    override fun invoke(mode: VideoAspectMode) {
        viewModel.setAspectMode(mode)
    }
}
