package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class DismissAnnouncementReference(private val receiver: MisaNoViewModel) : Function0<Unit> {
    /**
     * Bound to one view model, so every call dismisses the announcement there.
     */
    override fun invoke() {
        receiver.dismissAnnouncement()
    }
}
