/*
 * Tests AlleNexDataSurfaceView in two ways. One hands it a BitmapHolder, so its own drawing thread
 * posts frames that the test counts. The other calls startDraw on a fresh canvas for each frame
 * and reads back what Robolectric recorded. values() inverts the y mapping of the first drawn path
 * to recover data values. This relies on each startDraw taking at most one pending value into the
 * line.
 */
package cn.allenex.uicomponentsdk.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowLegacyPath
import org.robolectric.shadows.ShadowSurfaceView
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Default graphics mode, so canvases record their calls and paths shadow as ShadowLegacyPath point
 * lists.
 */
@RunWith(RobolectricTestRunner::class)
class AlleNexDataSurfaceViewTest {

    /** Plays the host's surface: a canvas over a bitmap, counting the posted frames. */
    class BitmapHolder : ShadowSurfaceView.FakeSurfaceHolder() {
        /**
         * Incremented on the view's drawing thread and read from the test thread.
         */
        val frames = AtomicInteger()
        private val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        override fun lockCanvas() = canvas
        override fun unlockCanvasAndPost(canvas: Canvas) {
            frames.incrementAndGet()
        }
    }

    private lateinit var view: AlleNexDataSurfaceView

    @Before
    fun setUp() {
        view = AlleNexDataSurfaceView(RuntimeEnvironment.getApplication())
        // Gives the view the same 400x300 size as the canvases, which the geometry in values()
        // assumes.
        view.layout(0, 0, 400, 300)
    }

    private fun frame(): ShadowCanvas {
        val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        // Draws one frame synchronously on the test thread, without any surface thread.
        view.startDraw(canvas)
        return shadowOf(canvas)
    }

    /**
     * Path 0 is the data line; its points run from the oldest to the newest value.
     */
    private fun ShadowCanvas.points() =
        (shadowOf(getDrawnPath(0)) as ShadowLegacyPath).points

    // At density 1, 400x300 settles on a 10 px boundary plus 12 px space: value v is drawn at
    // y = -(22 + 256 * (v - dataMin) / (dataMax - dataMin)), x from 4 to 396.
    private fun ShadowCanvas.values() = points().map {
        // Rounding to two decimals absorbs float error. For example, with dataMin 0 and dataMax
        // 100, y = -150 gives (150 - 22) / 256 * 100 = 50.
        Math.round((view.dataMin + (-it.y - 22) / 256 * (view.dataMax - view.dataMin)) * 100) / 100.0
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        // Rechecks after the 3 s deadline, so a condition that never holds fails here.
        assertTrue(condition())
    }

    private fun framesStop(holder: BitmapHolder) {
        // The first sleep lets a frame already in flight post; equal counts over the next 200 ms
        // show the loop has stopped.
        Thread.sleep(100)
        val frames = holder.frames.get()
        Thread.sleep(200)
        assertEquals(frames, holder.frames.get())
    }

    @Test
    fun surfaceCreatedDrawsFramesUntilDestroyedAndAgainOnceRecreated() {
        val holder = BitmapHolder()
        // The host calls the callbacks registered on the view's holder, as when the app goes to
        // the background and returns.
        val callbacks = shadowOf(view).fakeSurfaceHolder.callbacks
        // The second round shows that a destroyed surface can be created again and drawing
        // resumes.
        repeat(2) {
            callbacks.toList().forEach { it.surfaceCreated(holder) }
            val frames = holder.frames.get()
            // Waits for at least three new frames, counted from the start of this round.
            waitFor { holder.frames.get() >= frames + 3 }
            callbacks.toList().forEach { it.surfaceDestroyed(holder) }
            // canDraw is already false once surfaceDestroyed returns.
            assertFalse(view.canDraw)
            framesStop(holder)
        }
    }

    @Test
    fun stopDrawPausesTheLoopUntilCanDrawIsSet() {
        val holder = BitmapHolder()
        view.surfaceCreated(holder)
        waitFor { holder.frames.get() >= 1 }
        view.stopDraw()
        framesStop(holder)
        val paused = holder.frames.get()
        view.canDraw = true
        waitFor { holder.frames.get() > paused }
        view.surfaceDestroyed(holder)
    }

    @Test
    fun isEmptyUntilAFrameTakesData() {
        // Without the cached flag, the data only waits for a frame, so isEmpty stays true until
        // one is drawn.
        view.setData(LinkedList(listOf(5.0)))
        assertTrue(view.isEmpty())
        frame()
        assertFalse(view.isEmpty())
    }

    @Test
    fun liveDataAddsOnePointAFrameAndKeepsMaxSizePoints() {
        view.maxSize = 4
        view.setData(LinkedList(listOf(10.0, 50.0, 90.0, 20.0, 70.0, 30.0)))
        val first = frame()
        // With maxSize 4, the first frame holds three 1.0 points plus the first value, 10, and the
        // newest point sits at the right edge, x = 396.
        assertEquals(listOf(1.0, 1.0, 1.0, 10.0), first.values())
        assertEquals(396f, first.points().last().x, 0.01f)
        repeat(4) { frame() }
        // Frames 1 to 6 take 10, 50, 90, 20, 70 and 30 in turn, so the 4-point window now ends at
        // 30.
        assertEquals(listOf(90.0, 20.0, 70.0, 30.0), frame().values())
        // Once the data runs out, each frame appends a point that reads back as 1.0.
        assertEquals(listOf(20.0, 70.0, 30.0, 1.0), frame().values())
    }

    @Test
    fun addDataStreamsValuesIntoTheLine() {
        view.addData(40.0)
        view.addData(60.0)
        frame()
        // The first frame takes 40 and the second takes 60, so both are the last two points.
        assertEquals(listOf(40.0, 60.0), frame().values().takeLast(2))
    }

    @Test
    fun cachedBatchIsDrawnAtOnceAndNotReplayed() {
        view.maxSize = 4
        view.setData(LinkedList(listOf(10.0, 50.0, 90.0, 20.0, 70.0)), true)
        // Of the five cached values, only the last four fit maxSize, and all of them appear in the
        // first frame.
        assertEquals(listOf(50.0, 90.0, 20.0, 70.0), frame().values())
        // The next frame does not replay 10; it shifts in a 1.0 point.
        assertEquals(listOf(90.0, 20.0, 70.0, 1.0), frame().values())
    }

    @Test
    fun yAxisLabelsSpanDataMinToDataMax() {
        // By default neither y labels nor a legend text is drawn.
        assertEquals(0, frame().textHistoryCount)
        view.canDrawYCountLine = true
        view.yCount = 4
        view.dataMin = 100.0
        view.dataMax = 200.0
        val canvas = frame()
        val labels = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it) }
        // yCount 4 splits 100 to 200 into four steps of 25, giving five labels drawn upward with
        // falling y.
        assertEquals(listOf("100", "125", "150", "175", "200"), labels.map { it.text })
        assertTrue(labels.zipWithNext().all { (low, high) -> high.y < low.y })
    }

    @Test
    fun lastPointMarkerTakesGoalColorOnceGoalIsSet() {
        view.lineColor = Color.RED
        view.goalLineColor = Color.GREEN
        view.setData(LinkedList(listOf(30.0, 30.0)))
        var canvas = frame()
        val last = canvas.points().last()
        // Two circles are drawn; circle 1 marks the newest point and is drawn in lineColor.
        assertEquals(2, canvas.circlePaintHistoryCount)
        assertEquals(last.x, canvas.getDrawnCircle(1).centerX)
        assertEquals(last.y, canvas.getDrawnCircle(1).centerY)
        assertEquals(Color.RED, canvas.getDrawnCircle(1).paint.color)
        view.goalValue = 30.0
        canvas = frame()
        // The newest value, 30, now meets goalValue, and the marker switches to goalLineColor.
        assertEquals(Color.GREEN, canvas.getDrawnCircle(1).paint.color)
    }

    @Test
    fun legendDrawsChartIllustrateOnly() {
        view.chartIllustrate = "Focus"
        val canvas = frame()
        assertEquals(1, canvas.textHistoryCount)
        assertEquals("Focus", canvas.getDrawnTextEvent(0).text)
        view.chartIllustrate = ""
        assertEquals(0, frame().textHistoryCount)
    }

    @Test
    fun goalLineSitsAtGoalValueWhileShown() {
        view.goalLineColor = Color.YELLOW
        view.goalValue = 60.0
        view.showGoalLine(true)
        view.setData(LinkedList(listOf(60.0)))
        var canvas = frame()
        // Only the goal line uses YELLOW, so its color picks it out of all drawn lines.
        val goalLines = (0 until canvas.linePaintHistoryCount).map { canvas.getDrawnLine(it) }
            .filter { it.paint.color == Color.YELLOW }
        assertEquals(1, goalLines.size)
        // The goal line is horizontal at the same height as the value 60; its label, "60", is the
        // first text drawn.
        assertEquals(canvas.points().last().y, goalLines[0].startY)
        assertEquals(goalLines[0].startY, goalLines[0].stopY)
        assertEquals("60", canvas.getDrawnTextEvent(0).text)
        view.showGoalLine(false)
        canvas = frame()
        // Hiding the goal line removes both its label and its line.
        assertEquals(0, canvas.textHistoryCount)
        assertTrue((0 until canvas.linePaintHistoryCount).none {
            canvas.getDrawnLine(it).paint.color == Color.YELLOW
        })
    }

    @Test
    fun lineColorDirectionAndScale() {
        view.lineColor = Color.RED
        view.dataMin = 50.0
        view.dataMax = 150.0
        view.setData(LinkedList(listOf(150.0, 50.0)))
        var canvas = frame()
        assertEquals(Color.RED, canvas.getDrawnPathPaint(0).color)
        // The top edge, 22 px below the view's top once translated by its height.
        assertEquals(-278f, canvas.points().last().y, 0.01f)
        view.isFromBottomToTop = false
        canvas = frame()
        // The second frame adds 50, which is dataMin; top-to-bottom puts it at the top edge, now
        // at a positive y.
        assertEquals(22f, canvas.points().last().y, 0.01f)
    }
}
