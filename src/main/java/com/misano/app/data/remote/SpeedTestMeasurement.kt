/*
 * Holds one speed-test result: speed in Mbps, optional ping, recommended tier and provider label.
 */
package com.misano.app.data.remote

import com.misano.app.data.model.SpeedTestTier

data class SpeedTestMeasurement(
    val mbps: Double,
    val pingMs: Int? = null,
    val recommendedTier: SpeedTestTier,
    val providerLabel: String = "Cloudflare CDN",
)
