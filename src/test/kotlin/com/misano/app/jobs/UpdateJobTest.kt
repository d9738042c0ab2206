package com.misano.app.jobs

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.misano.app.ui.i18n.ArabicStrings
import com.misano.app.ui.i18n.EnglishStrings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Job 15: the remote config names a newer version (forced here), so the update dialog stays up
 * without a Later button; without the install permission it asks for it, with it the APK is
 * downloaded and handed to the installer.
 */
class UpdateJobTest : AppHarness() {

    init {
        File(data, "config.json").let { it.writeText(it.readText().replace("\"forceUpdate\": false", "\"forceUpdate\": true")) }
    }

    @Test
    fun forcedUpdateAsksForTheInstallPermissionThenHandsTheApkToTheInstaller() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val packageManager = shadowOf(application.packageManager)
        waitFor("update dialog") { exists("app_update_dialog") }
        assertTrue(exists("v1.1.0") && !exists("update_later_button"))
        Espresso.pressBackUnconditionally()
        settle()
        assertTrue(exists("app_update_dialog"))

        try {
            packageManager.setCanRequestPackageInstalls(false)
            shadowOf(application).clearNextStartedActivities()
            tap("update_now_button")
            waitFor("install permission hint") { exists(ArabicStrings.updateInstallPermissionHint) || exists(EnglishStrings.updateInstallPermissionHint) }
            assertEquals(null, shadowOf(application).nextStartedActivity)

            packageManager.setCanRequestPackageInstalls(true)
            tap("update_now_button")
            var started: Intent? = null
            waitFor("installer") { started = shadowOf(application).nextStartedActivity; started != null }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/vnd.android.package-archive", started!!.type)
            assertFalse(exists("app_update_dialog") && !exists("update_now_button"))
        } finally {
            packageManager.setCanRequestPackageInstalls(false)
        }
    }
}
