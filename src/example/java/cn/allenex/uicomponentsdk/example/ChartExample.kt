/*
 * Runs ChartExampleActivity under Robolectric, hands its chart a holder whose canvas draws into a
 * bitmap, and lets the chart's drawing thread and the activity's stream run together for about a
 * second. The surface is destroyed before the activity, and the bitmap is compressed only after
 * that, so the PNG holds a finished frame.
 */
package cn.allenex.uicomponentsdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays the Android host for ChartExampleActivity: Robolectric starts it, a bitmap stands in for
 * the chart's surface, and the last frame is written to target/chart-example.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartExample {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ChartExampleActivity::class.java).setup()
        val chart = controller.get().chart
        // Sized after setup() has laid the chart out; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)
        val frames = AtomicInteger()
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            private val canvas = Canvas(bitmap)
            // Each lock returns this one canvas, so every frame lands on the same bitmap. Frames
            // are posted from the chart's thread, hence the atomic count.
            override fun lockCanvas() = canvas
            override fun unlockCanvasAndPost(canvas: Canvas) {
                frames.incrementAndGet()
            }
        }
        chart.surfaceCreated(holder)
        // The chart's thread draws while the main looper streams values, for about a second.
        repeat(25) {
            Thread.sleep(40)
            // Sleeping gives the drawing thread real time, and idleFor advances the paused main
            // looper by 40 ms, so the stream runs about once per step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        }
        // Returns once the chart's thread has ended, so the bitmap holds its last frame.
        chart.surfaceDestroyed(holder)
        controller.pause().stop().destroy()
        val png = File("target/chart-example.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${frames.get()} frames posted; the last one is in $png")
    }
}
