package com.misano.app.ui

import com.misano.app.data.model.AppLanguage
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * Behaves like SetLanguageRef: every call reaches the view model's setLanguage.
 */
internal class SetLanguageOptionRef(private val viewModel: MisaNoViewModel) : (
    AppLanguage
) -> Unit {
    override fun invoke(language: AppLanguage) {
        viewModel.setLanguage(language)
    }
}
