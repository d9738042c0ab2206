/*
 * Turns the raw preferences flow into a cold flow of AccountSession values.
 */
package com.misano.app.data.local

import androidx.datastore.preferences.core.Preferences
import com.misano.app.data.model.AccountSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountSessionFlow(private val flow: Flow<Preferences>, private val repository: PreferencesRepository) : Flow<AccountSession> {
    override suspend fun collect(collector: FlowCollector<AccountSession>) {
        // Each collect subscribes upstream anew and wraps the caller's collector so that every
        // snapshot is mapped.
        flow.collect(AccountSessionCollector(collector, repository))
    }
}
