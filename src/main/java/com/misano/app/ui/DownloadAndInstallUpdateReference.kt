/*
 * Exposes the view model's download-and-install update action as a no-argument function value.
 */
package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel

internal class DownloadAndInstallUpdateReference(private val receiver: MisaNoViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.downloadAndInstallUpdate()
    }
}
