package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class DismissUpdateDialogReference(private val receiver: MisaNoViewModel) : Function0<Unit> {
    /**
     * Zero-arity binding, so this must change if dismissUpdateDialog gains parameters.
     */
    override fun invoke() {
        receiver.dismissUpdateDialog()
    }
}
