package com.misano.app.data.remote

import androidx.test.core.app.ApplicationProvider
import com.misano.app.data.model.SpeedTestTier
import com.misano.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The fixed hosts besides the schedule: the remote config, the speed test and the update download. */
@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var standIns: StandIns
    private lateinit var data: File

    @Before
    fun start() {
        data = temp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        standIns = StandIns(data).start()
        System.setProperty(OutsideHosts.PROPERTY, standIns.url)
    }

    @After
    fun stop() {
        System.clearProperty(OutsideHosts.PROPERTY)
        standIns.close()
    }

    @Test
    fun remoteConfigFields() = runBlocking {
        val config = RemoteConfigManager().fetchConfig()!!
        assertEquals(2, config.versionCode)
        assertEquals("1.1.0", config.versionName)
        assertEquals("https://config.example/app/MisaNo-1.1.0.apk", config.apkUrl)
        assertFalse(config.forceUpdate)
        assertTrue(config.announcementEnabled)
        assertTrue(config.announcementMessage.startsWith("Welcome to MisaNo!"))
        // The support links sit in a "support" object.
        assertEquals("https://wa.me/9647700000000", config.whatsappUrl)
        assertEquals("https://t.me/misano_support", config.telegramUrl)
    }

    @Test
    fun speedTierFollowsTheThroughput() = runBlocking {
        // As fast as loopback goes: the first mirror answers and the line reads as fibre.
        val fast = SpeedTestClient().measureDownloadSpeed { _, _, _ -> }.getOrThrow()
        assertEquals(SpeedTestTier.FIBER_OPTIC, fast.recommendedTier)
        assertEquals("Cloudflare CDN (10 MB)", fast.providerLabel)
        assertNotNull(fast.pingMs)

        // Mirrors down and 100 kB/s per stream: fast.com's three streams make about 2.4 Mbps.
        val settings = File(data, "speedtest.json")
        settings.writeText(
            settings.readText()
                .replace(Regex(""""mirrorsDown": \w+"""), """"mirrorsDown": true""")
                .replace(Regex(""""bytesPerSecond": \d+"""), """"bytesPerSecond": 100000"""),
        )
        val slow = SpeedTestClient().measureDownloadSpeed { _, _, _ -> }.getOrThrow()
        assertEquals(SpeedTestTier.TOWER_SD, slow.recommendedTier)
        assertEquals("Fast.com (Baghdad, IQ)", slow.providerLabel)
    }

    @Test
    fun updateAsksForTheInstallPermissionBeforeDownloading() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Set outright: the flag lives in the shared package manager, which other tests may have changed.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        var progressed = false
        val result = AppUpdateManager(context).downloadAndLaunchInstaller("https://config.example/app/MisaNo-1.1.0.apk") {
            progressed = true
        }
        assertEquals(ApkInstallResult.NeedsInstallPermission, result)
        assertFalse(progressed)
    }
}
