package com.misano.app.jobs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.misano.app.MainActivity
import com.misano.app.data.local.MisaNoDatabase
import com.misano.app.data.local.misaNoDataStore
import com.misano.app.player.DeviceCodecs
import com.misano.stubs.StandIns
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as its user starts it: MainActivity in the Robolectric host, against the stand-ins on a
 * fresh copy of stubs/data (a test may change its files; the port is `-Dport`, else a free one),
 * with nothing stored by an earlier test
 * (the DataStore and the database are one per process), and the decoders of a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class AppHarness {

    /** The stand-ins' data files, a copy for this test. */
    protected val data: File = Files.createTempDirectory("stubs").toFile().also { File("stubs/data").copyRecursively(it) }
    protected val standIns: StandIns = StandIns(data)

    private val host = object : ExternalResource() {
        override fun before() {
            standIns.start(Integer.getInteger("port", 0))
            System.setProperty("misano.outsideHosts", standIns.url)
            DeviceCodecs.install()
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            runBlocking { context.misaNoDataStore.edit { it.clear() } }
            thread { MisaNoDatabase.getInstance(context).clearAllTables() }.join()
        }

        override fun after() {
            standIns.close()
            data.deleteRecursively()
        }
    }

    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(app)

    /** Lets the app's background work (network, database, player) and the main looper run. */
    fun settle(seconds: Double = 1.0) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            app.runOnUiThread { shadowOf(Looper.getMainLooper()).idle() }
            app.mainClock.advanceTimeBy(50)
        }
        app.waitForIdle()
    }

    /** Settles until [condition] holds, or fails after [seconds]. */
    fun waitFor(what: String, seconds: Double = 15.0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what. Screen:\n${screen()}" }
            settle(0.2)
        }
    }

    fun exists(tagOrText: String): Boolean =
        app.onAllNodes(hasTestTag(tagOrText), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() ||
            app.onAllNodes(hasText(tagOrText, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The first node with that test tag, else the first with that text or content description. */
    fun node(tagOrText: String): SemanticsNodeInteraction =
        if (app.onAllNodes(hasTestTag(tagOrText)).fetchSemanticsNodes().isNotEmpty()) app.onAllNodes(hasTestTag(tagOrText))[0]
        else app.onAllNodes(hasText(tagOrText, substring = true) or hasContentDescription(tagOrText))[0]

    fun tap(tagOrText: String, seconds: Double = 1.0) {
        node(tagOrText).apply { runCatching { performScrollTo() } }.performClick()
        settle(seconds)
    }

    fun type(tagOrText: String, value: String) {
        node(tagOrText).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
        settle(0.3)
    }

    /**
     * Every text and test tag on the screen, one node a line, indented by its depth, as a user (or a
     * failing test) reads it.
     */
    fun screen(): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode, depth: Int) {
            val tag = node.config.getOrNull(SemanticsProperties.TestTag)
            val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() }
            if (tag != null || texts.isNotEmpty()) lines += "  ".repeat(depth) + texts.joinToString(" / ") + (tag?.let { " [$it]" } ?: "")
            node.children.forEach { walk(it, depth + 1) }
        }
        app.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        return lines.joinToString("\n")
    }

    /** Logs in to the stand-in's panel from the Login screen and waits for Home. */
    fun loginXtream(username: String = "demo", password: String = "demo123") {
        waitFor("login screen") { exists("login_screen") }
        if (exists("update_later_button")) tap("update_later_button")
        type("login_server_url", standIns.url)
        type("login_username", username)
        type("login_password", password)
        tap("login_submit")
        waitFor("home screen") { exists("home_screen") }
    }
}
