/*
 * Wraps setLanguage as a function object, and invoke hands each AppLanguage to the view model
 * unchanged.
 */
package com.misano.app.ui

import com.misano.app.data.model.AppLanguage
import com.misano.app.viewmodel.MisaNoViewModel

internal class SetLanguageRef(private val viewModel: MisaNoViewModel) : (
    AppLanguage
) -> Unit {
    override fun invoke(language: AppLanguage) {
        viewModel.setLanguage(language)
    }
}
