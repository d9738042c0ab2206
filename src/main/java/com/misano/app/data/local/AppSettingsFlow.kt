package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.misano.app.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to the wrapped preferences flow and passes every snapshot to
 * AppSettingsCollector, the collector that maps preferences to AppSettings.
 */
class AppSettingsFlow(private val flow: Flow<Preferences>) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        flow.collect(AppSettingsCollector(collector))
    }
}
