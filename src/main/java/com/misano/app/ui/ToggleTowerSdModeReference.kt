package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ToggleTowerSdModeReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(0, receiver, MisaNoViewModel::class.java, "toggleTowerSdMode", "toggleTowerSdMode()V", 0), Function0<Unit> {
    /**
     * Arity 0 matches Function0, so change both together if the method gains parameters.
     */
    override fun invoke() {
        (receiver as MisaNoViewModel).toggleTowerSdMode()
    }
}
