/*
 * Immutable snapshot of speed test state; its defaults describe an idle test with no result, tier
 * or error.
 */
package com.misano.app.data.model

data class SpeedTestUiState(
    val isRunning: Boolean = false,
    val progress: Float = 0f,
    val measuredMbps: Double? = null,
    val pingMs: Int? = null,
    val recommendedTier: SpeedTestTier? = null,
    val providerLabel: String = "",
    val errorMessage: String? = null,
    val appliedRecommendation: Boolean = false
)
