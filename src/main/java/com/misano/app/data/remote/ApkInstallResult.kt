package com.misano.app.data.remote

/** What became of an app update: the installer opened, the install permission is missing, or it failed. */
sealed class ApkInstallResult {
    data object InstallerLaunched : ApkInstallResult()

    /** The user must first allow this app to install packages ("install unknown apps"). */
    data object NeedsInstallPermission : ApkInstallResult()

    data class Failed(val message: String) : ApkInstallResult()
}
