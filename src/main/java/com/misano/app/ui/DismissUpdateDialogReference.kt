package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissUpdateDialogReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(0, receiver, MisaNoViewModel::class.java, "dismissUpdateDialog", "dismissUpdateDialog()V", 0), Function0<Unit> {
    /**
     * Zero-arity binding, so the descriptor must change if dismissUpdateDialog gains parameters.
     */
    override fun invoke() {
        (receiver as MisaNoViewModel).dismissUpdateDialog()
    }
}
