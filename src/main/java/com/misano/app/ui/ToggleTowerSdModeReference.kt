/*
 * Makes toggleTowerSdMode on one view model callable as a no-argument function.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class ToggleTowerSdModeReference(private val receiver: MisaNoViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.toggleTowerSdMode()
    }
}
