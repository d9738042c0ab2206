package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissAnnouncementReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(0, receiver, MisaNoViewModel::class.java, "dismissAnnouncement", "dismissAnnouncement()V", 0), Function0<Unit> {
    /**
     * Bound to one view model, and the descriptor string must match dismissAnnouncement's
     * signature.
     */
    override fun invoke() {
        (receiver as MisaNoViewModel).dismissAnnouncement()
    }
}
