package com.misano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.performScrollTo
import com.misano.app.jobs.AppHarness
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see README): MainActivity in the Robolectric host, against the stand-ins,
 * driven by the steps given in the `steps` system property, separated by `|`:
 * `tap:<tag or text>`, `type:<tag or text>=<value>`, `scroll:<tag or text>`, `key:<KEYCODE name>`,
 * `back`, `wait:<seconds>`. After the start and after each step it writes target/start/NN.png (the
 * activity's window drawn into a bitmap) and NN.txt (the texts and test tags on the screen), and
 * prints the texts. Its name does not end in Test, so `mvn test` leaves it out unless asked for.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHarness() {

    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0

    @Test
    fun run() {
        println("Stand-ins (IPTV panel URL and outside hosts): ${standIns.url}")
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
            "tap" -> tap(arg, 0.0)
            "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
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
        val lines = screen()
        File(out, "$name.txt").writeText(lines)
        println("== $name after: $label (target/start/$name.png)\n" + lines)
    }
}
