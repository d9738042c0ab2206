/*
 * Applies each emitted settings value to the view model's player engine, in the order the values
 * arrive.
 */
package com.misano.app.viewmodel

import com.misano.app.data.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val viewModel: MisaNoViewModel
) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        viewModel.playerEngine.applySettings(value)
    }
}
