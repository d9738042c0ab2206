/*
 * Forwards each String passed to invoke to the view model's probeServer through delegation.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class ProbeServerRef(private val viewModel: MisaNoViewModel) : (String) -> Unit by viewModel::probeServer
