/*
 * Defines the preferences DataStore as a Context extension, and the delegate shares one instance
 * per process.
 */
package com.misano.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.misaNoDataStore: DataStore<Preferences> by preferencesDataStore(name = "var_tv_prefs")
