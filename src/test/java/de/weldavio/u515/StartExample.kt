package de.weldavio.u515

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.weldavio.u515.stubs.Protocol
import de.weldavio.u515.stubs.SimCar
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app as Android does, on a landscape tablet, and shows what it shows: the demo drive
 * (-Dcar=demo, the default) or the adapter stand-in with a CAN or K-Line car (-Dcar=can|kline),
 * for -Dseconds=N (default 8). Prints the screen's text and writes target/start-<car>.png.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    @Test fun start() {
        val car = System.getProperty("car", "demo")!!
        val seconds = System.getProperty("seconds", "8")!!.toLong()
        val bench = StandIn()
        if (car != "demo") {
            val sim = SimCar(if (car == "kline") Protocol.KLINE else Protocol.CAN)
                .apply { speedKmh = 72f; rpm = 2100f; coolantC = 91f; loadPct = 35f }
            // Paired in Android's Bluetooth settings and chosen in the app's settings earlier.
            bench.pair(sim)
        }
        // The gauges animate forever: frames must come only as the clock is moved, or idling never ends.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper's clock moves in frame steps; the car's threads keep real time meanwhile.
        repeat((seconds * 1000 / FRAME_MS).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
        }

        @Suppress("UNCHECKED_CAST")
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()
        roots.flatMap { composeRoots(it) }.forEach { printText(it.semanticsOwner.unmergedRootSemanticsNode, "") }

        // captureToImage waits for an idle screen, which never comes while the gauges move: draw instead.
        val main = activity.window.decorView
        val shot = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        for (root in roots) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start-$car.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        activity.finish()
        bench.close()
    }

    private fun composeRoots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun printText(node: SemanticsNode, indent: String) {
        val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() }
        if (text.isNotEmpty()) println(indent + text.joinToString(" · "))
        node.children.forEach { printText(it, if (text.isNotEmpty()) "$indent  " else indent) }
    }

    private companion object {
        const val FRAME_MS = 50L
    }
}
