/*
 * Exposes the view model's clearLoginError as a no-argument callback through a delegated bound
 * reference.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class ClearLoginErrorRef(private val viewModel: MisaNoViewModel) : () -> Unit by viewModel::clearLoginError
