package com.misano.app.ui

import com.misano.app.data.model.ThemePreset
import com.misano.app.viewmodel.MisaNoViewModel

// Adapted reference: the Job returned by the view model is discarded.
internal class ApplyThemePresetReference(private val receiver: MisaNoViewModel) : Function1<ThemePreset, Unit> {
    /**
     * Callers get Unit, so they cannot join or cancel the Job that applyThemePreset returns.
     */
    override fun invoke(preset: ThemePreset) {
        receiver.applyThemePreset(preset)
    }
}
