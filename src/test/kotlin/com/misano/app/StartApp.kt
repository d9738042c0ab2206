package com.misano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.misano.app.player.DeviceCodecs
import com.misano.stubs.StandIns
import java.io.File
import org.junit.AfterClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see README): MainActivity in the Robolectric host, against the stand-ins,
 * driven by the steps given in the `steps` system property, separated by `|`:
 * `tap:<tag or text>`, `type:<tag or text>=<value>`, `scroll:<tag or text>`, `key:<KEYCODE name>`,
 * `back`, `wait:<seconds>`. After the start and after each step it writes target/start/NN.png (the
 * activity's window drawn into a bitmap) and NN.txt (the texts and test tags on the screen), and
 * prints the texts. Its name does not end in Test, so `mvn test` leaves it out unless asked for.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {

    companion object {
        private val standIns = StandIns().start(Integer.getInteger("port", 0)).also {
            System.setProperty("misano.outsideHosts", it.url)
            println("Stand-ins (IPTV panel URL and outside hosts): ${it.url}")
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() = standIns.close()
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    /** The decoders a device has, so that streams play (see DeviceCodecs). */
    @Before
    fun deviceHost() = DeviceCodecs.install()

    @Test
    fun run() {
        settle(3.0)
        snapshot("start")
        System.getProperty("steps").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { step ->
                perform(step)
                settle(1.5)
                snapshot(step)
            }
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> node(arg.substringBefore('=')).apply { runCatching { performScrollTo() } }
                .performTextReplacement(arg.substringAfter('='))
            "scroll" -> node(arg).performScrollTo()
            "key" -> app.runOnUiThread {
                val code = KeyEvent.keyCodeFromString(if (arg.startsWith("KEYCODE_")) arg else "KEYCODE_$arg")
                app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "back" -> app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> settle(arg.toDouble())
            else -> error("Unknown step '$step'")
        }
    }

    /** The first node with that test tag, else the first with that text. */
    private fun node(key: String) = app.onAllNodes(hasTestTag(key)).fetchSemanticsNodes().let { tagged ->
        if (tagged.isNotEmpty()) app.onAllNodes(hasTestTag(key))[0]
        else app.onAllNodes(hasText(key, substring = true) or SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(key)))[0]
    }

    /** Lets the app's background work (network, database) and the main looper run for a while. */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            app.runOnUiThread { shadowOf(Looper.getMainLooper()).idle() }
            app.mainClock.advanceTimeBy(50)
        }
        app.waitForIdle()
    }

    private fun snapshot(label: String) {
        val name = "%02d".format(shot++)
        app.runOnUiThread {
            // Every window of the app, the activity's first, then dialogs and popups where they stand.
            val decor = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val global = WindowManagerGlobal.getInstance()
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
            views.filterIsInstance<View>().filter { it.isShown }.forEach { view ->
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                if (view !== decor) canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode, depth: Int) {
            val tag = node.config.getOrNull(SemanticsProperties.TestTag)
            val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() }
            if (tag != null || texts.isNotEmpty()) {
                lines += "  ".repeat(depth) + texts.joinToString(" / ") + (tag?.let { " [$it]" } ?: "")
            }
            node.children.forEach { walk(it, depth + 1) }
        }
        app.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0) }
        File(out, "$name.txt").writeText(lines.joinToString("\n"))
        println("== $name after: $label (target/start/$name.png)\n" + lines.joinToString("\n"))
    }
}
