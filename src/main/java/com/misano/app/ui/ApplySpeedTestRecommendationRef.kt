/*
 * Wraps the view model's applySpeedTestRecommendation as a no-argument callback by delegating to a
 * bound reference.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class ApplySpeedTestRecommendationRef(private val viewModel: MisaNoViewModel) : (
    ) -> Unit by viewModel::applySpeedTestRecommendation
