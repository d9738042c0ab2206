/*
 * Forwards each String and MediaType pair to the view model's removeWatchProgress through a
 * delegated bound reference.
 */
package com.misano.app.ui

import com.misano.app.data.model.MediaType
import com.misano.app.viewmodel.MisaNoViewModel

internal class RemoveWatchProgressRef(private val viewModel: MisaNoViewModel) : (
    String,
    MediaType
) -> Unit by viewModel::removeWatchProgress
