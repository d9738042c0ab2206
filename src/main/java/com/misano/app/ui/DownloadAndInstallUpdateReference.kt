package com.misano.app.ui

import com.misano.app.viewmodel.MisaNoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadAndInstallUpdateReference(receiver: MisaNoViewModel) : FunctionReferenceImpl(0, receiver, MisaNoViewModel::class.java, "downloadAndInstallUpdate", "downloadAndInstallUpdate()V", 0), Function0<Unit> {
    /**
     * Takes no arguments, so downloadAndInstallUpdate gets what it needs without input from the
     * caller.
     */
    override fun invoke() {
        (receiver as MisaNoViewModel).downloadAndInstallUpdate()
    }
}
