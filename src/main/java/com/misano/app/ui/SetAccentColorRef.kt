/*
 * Turns the view model's setAccentColor into a one-argument function object, and each invoke
 * passes the colour through unchanged.
 */
package com.misano.app.ui

import com.misano.app.data.model.AppAccentColor
import com.misano.app.viewmodel.MisaNoViewModel

internal class SetAccentColorRef(
    private val viewModel: MisaNoViewModel
) : (AppAccentColor) -> Unit {
    override fun invoke(color: AppAccentColor) {
        viewModel.setAccentColor(color)
    }
}
