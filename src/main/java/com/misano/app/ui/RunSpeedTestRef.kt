/*
 * Exposes the view model's runSpeedTest as a no-argument callback by delegating to a bound
 * reference.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class RunSpeedTestRef(private val viewModel: MisaNoViewModel) : () -> Unit by viewModel::runSpeedTest
