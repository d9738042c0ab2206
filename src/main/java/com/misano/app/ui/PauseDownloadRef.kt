/*
 * Forwards each String passed to invoke to the view model's pauseDownload through delegation.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class PauseDownloadRef(private val viewModel: MisaNoViewModel) : (String) -> Unit by viewModel::pauseDownload
