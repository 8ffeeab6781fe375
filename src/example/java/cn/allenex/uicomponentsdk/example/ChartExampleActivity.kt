/*
 * Builds the chart in onCreate with a 60-point window, a legend, y labels and a goal line at 70,
 * and seeds it with a cached batch. While the activity is resumed, a main-thread runnable adds one
 * value and reposts itself every 40 ms.
 */
package cn.allenex.uicomponentsdk.example

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.allenex.uicomponentsdk.chart.AlleNexDataSurfaceView
import java.util.LinkedList
import kotlin.math.sin

/**
 * Shows a chart that starts from a cached batch, then streams one value every 40 ms.
 */
class ChartExampleActivity : Activity() {

    lateinit var chart: AlleNexDataSurfaceView
    private val handler = Handler(Looper.getMainLooper())
    private var tick = 0

    private val stream = object : Runnable {
        override fun run() {
            // Swings between 20 and 90 around 55: tick 0 gives 55 and tick 8 gives about 90, so
            // one cycle takes about 31 ticks.
            chart.addData(55 + 35 * sin(tick++ / 5.0))
            handler.postDelayed(this, 40)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chart = AlleNexDataSurfaceView(this).apply {
            maxSize = 60
            chartIllustrate = "Focus"
            canDrawYCountLine = true
            goalValue = 70.0
            goalLineColor = Color.GREEN
            showGoalLine(true)
            // Seeds 20.0 to 49.0; the true flag makes them a cached batch, drawn at once rather
            // than one per frame.
            setData(LinkedList(List(30) { 20.0 + it }), true)
        }
        setContentView(chart)
    }

    override fun onResume() {
        super.onResume()
        handler.post(stream)
    }

    override fun onPause() {
        // The runnable reposts only from run, so removing it here ends the stream until onResume.
        handler.removeCallbacks(stream)
        super.onPause()
    }
}
