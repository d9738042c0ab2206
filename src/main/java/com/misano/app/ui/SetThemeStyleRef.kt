/*
 * Wraps setThemeStyle as a function object, and invoke hands each AppThemeStyle to the view model
 * unchanged.
 */
package com.misano.app.ui

import com.misano.app.data.model.AppThemeStyle
import com.misano.app.viewmodel.MisaNoViewModel

internal class SetThemeStyleRef(private val viewModel: MisaNoViewModel) : (AppThemeStyle) -> Unit {
    override fun invoke(style: AppThemeStyle) {
        viewModel.setThemeStyle(style)
    }
}
