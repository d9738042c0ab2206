/*
 * The two connection tiers a speed test result can recommend.
 */
package com.misano.app.data.model

enum class SpeedTestTier {
    TOWER_SD,
    FIBER_OPTIC
}
