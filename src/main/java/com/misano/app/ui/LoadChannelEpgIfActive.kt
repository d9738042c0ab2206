package com.misano.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.misano.app.viewmodel.MisaNoViewModel

/**
 * Loads the EPG for the currently-active live channel whenever it changes.
 *
 * Does nothing if `activeLiveId` is null or blank.
 */
@Composable
internal fun loadChannelEpgIfActive(viewModel: MisaNoViewModel, activeLiveId: String?) {
    // Keyed on the id, so it reruns only when the active channel changes, not on every
    // recomposition.
    LaunchedEffect(activeLiveId) {
        val id = activeLiveId ?: return@LaunchedEffect
        if (id.isNotBlank()) viewModel.loadChannelEpg(id)
    }
}
