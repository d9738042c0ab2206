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
 * without a Later button; Update now without the install permission asks for it, and with it the
 * APK is downloaded and handed to the package installer; once that version is installed, no dialog.
 */
class UpdateJobTest : AppHarness() {

    init {
        File(data, "config.json").let { it.writeText(it.readText().replace("\"forceUpdate\": false", "\"forceUpdate\": true")) }
    }

    @Test
    fun forcedUpdateStaysAndAsksForTheInstallPermission() {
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

            // With the permission, the APK is downloaded and handed to the package installer.
            packageManager.setCanRequestPackageInstalls(true)
            tap("update_now_button")
            var installer: Intent? = null
            waitFor("installer") { shadowOf(application).nextStartedActivity?.also { installer = it } != null }
            assertEquals("application/vnd.android.package-archive", installer!!.type)
            assertEquals(File(data, "apk/MisaNo-1.1.0.apk").length(), File(application.cacheDir, "updates/update.apk").length())
        } finally {
            packageManager.setCanRequestPackageInstalls(false)
        }

        // Once the config's version (2) is installed, even a forced update is no longer offered.
        packageManager.getInternalMutablePackageInfo(application.packageName).versionCode = 2
        app.activityRule.scenario.recreate()
        waitFor("login screen") { exists("login_screen") }
        settle(2.0)
        assertFalse(exists("app_update_dialog"))
    }
}
