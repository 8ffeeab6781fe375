/*
 * An abstract SurfaceView base for charts that draws on its own background thread. After the
 * surface is created, a worker thread locks the holder's canvas about every 40 ms, clears it to
 * transparent and passes it to the overridable startDraw(Canvas), which subclasses extend; the
 * base version only draws Y-axis labels when enabled. The layout values are worked out on every
 * read from width, height, the two boundary fields and needSpace. onDrawGridLine rewrites
 * verticalBoundary, so it should run before anything that reads startY or validHeight in the same
 * frame. canDraw pauses drawing without stopping the thread, and surfaceDestroyed ends the loop,
 * waits for the thread and then calls stopDraw.
 */
package cn.allenex.uicomponentsdk.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.content.ContextCompat

import cn.allenex.uicomponentsdk.R
import cn.allenex.uicomponentsdk.utils.dp

import kotlin.concurrent.thread

abstract class BaseAlleNexDataSurfaceView : SurfaceView, SurfaceHolder.Callback {

    companion object {
        private const val TAG = "BaseSurfaceView"
        const val LINE_VALUE_MAX = 100.0
        const val LINE_VALUE_MIN = 0.0
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    protected var surfaceHolder: SurfaceHolder = holder

    /**
     * Keeps the render loop running; it is volatile so the write from surfaceDestroyed is seen by
     * the drawing thread.
     */
    @Volatile
    private var loopThread: Boolean = false

    /**
     * Pixel gap between grid rows, also used as the dash advance of the dot pattern in
     * gridLinePaint.
     */
    private val gridLineMargin: Float by lazy { dp(40f) }
    /**
     * Stamps circles of radius lineWidth every gridLineMargin, so grid lines are dotted. lineWidth
     * and gridColor are read only when the paint is first used, so later changes to them don't
     * affect it.
     */
    protected val gridLinePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            val dotPath: Path = Path()
            dotPath.addCircle(0f, 0f, lineWidth, Path.Direction.CCW)
            strokeWidth = dp(1f)
            color = gridColor
            pathEffect = PathDashPathEffect(
                dotPath,
                gridLineMargin,
                0f,
                PathDashPathEffect.Style.ROTATE
            )
        }
    }

    protected var gridColor = ContextCompat.getColor(context, R.color.color_33FFFFFF)


    /**
     * Checked on each pass of the loop; while false the thread keeps waking every 40 ms without
     * drawing.
     */
    @Volatile
    var canDraw = false

    private var drawThread: Thread? = null

    init {
        surfaceHolder.addCallback(this)
    }


    private val LINE_WIDTH by lazy { dp(2f) }
    protected val defaultHorizontalPadding by lazy { dp(0f) }
    protected val defaultVerticalPadding by lazy { dp(0f) }
    protected val lastPointOuterRadius by lazy { dp(4f) }
    protected val lastPointInnerRadius by lazy { dp(2f) }
    protected val defaultSpace by lazy { dp(12f) }

    protected val color_80FFFFFF by lazy {
        ContextCompat.getColor(
            context,
            R.color.color_80FFFFFF
        )
    }
    protected val color_FFD3D3D3 by lazy {
        ContextCompat.getColor(
            context,
            R.color.color_FFD3D3D3
        )
    }

    protected val innerCirclePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
    }
    protected val outerCirclePaint: Paint by lazy {
        Paint(innerCirclePaint).apply {
            color = color_80FFFFFF
        }
    }


    protected val startX
        get() = horizontalBoundary

    /**
     * With needSpace, a defaultSpace margin sits inside verticalBoundary at top and bottom, so
     * validHeight subtracts it twice. With height 400, verticalBoundary 20 and defaultSpace 12 px,
     * startY is 32, validHeight is 336 and endY is 368.
     */
    protected val startY
        get() = verticalBoundary + if (needSpace) defaultSpace else 0f

    protected var needSpace = true

    protected val validWidth
        get() = width - horizontalBoundary * 2

    protected val validHeight
        get() = height - verticalBoundary * 2 - if (needSpace) (defaultSpace * 2) else 0f

    protected val endX
        get() = validWidth + startX
    private val endY
        get() = validHeight + startY

    protected var horizontalBoundary = 0f
    protected var verticalBoundary = 0f

    protected var lineWidth = LINE_WIDTH
    var lineColor = color_80FFFFFF
    protected val linePath: Path by lazy { Path() }
    protected val linePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
    }

    var dataMax = LINE_VALUE_MAX
    var dataMin = LINE_VALUE_MIN

    var needDrawLastPoint = true

    var yCount = 5
    var canDrawYCountLine = false


    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.d(TAG, "surfaceCreated")
        canDraw = true
        loopThread = true
        // A new thread starts on each surface creation. Exceptions are logged and the loop
        // continues, including the InterruptedException from sleep, so only loopThread ends it.
        drawThread = thread {
            while (loopThread) {
                try {
                    if (canDraw) startDraw(holder)
                    Thread.sleep(40)
                } catch (e: Exception) {
                    Log.e(TAG, "surfaceCreated e: $e")
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.d(TAG, "surfaceDestroyed")
        // Clear loopThread before interrupting, so the caught InterruptedException ends the loop
        // rather than starting another pass. Joining keeps the thread off the destroyed surface.
        loopThread = false
        drawThread?.let {
            if (it.isAlive) it.interrupt()
            it.join()
        }
        stopDraw()
    }


    /**
     * Sets canDraw false, then locks and posts one canvas without drawing anything; a null canvas
     * is skipped and a failure is logged, not thrown.
     */
    fun stopDraw() {
        Log.d(TAG, "destroySurface")
        canDraw = false
        try {
            val canvas = surfaceHolder.lockCanvas()
            canvas?.let { surfaceHolder.unlockCanvasAndPost(canvas) }
        } catch (e: Exception) {
            Log.e(TAG, "stopDraw e: ${e.message}")
        }
    }

    private fun startDraw(holder: SurfaceHolder) {
        // The finally block posts only a canvas that was actually locked.
        synchronized(holder) {
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    startDraw(canvas)
                }
            } catch (e: Exception) {
                Log.e(TAG, "startDraw error $e")
            } finally {
                try {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    Log.e(TAG, "unlockCanvasAndPost error $e")
                }
            }
        }
    }


    open fun startDraw(canvas: Canvas) {
        if (canDrawYCountLine) {
            drawYAxisLabels(canvas)
        }
    }

    protected fun onDrawGridLine(canvas: Canvas) {
        // Adds the two margins back, so rows are counted over the height minus twice the
        // verticalBoundary from the previous frame. With height 430, verticalBoundary 0 and a 40
        // px gap, hCount is 10 and verticalBoundary becomes 15.
        val realValidHeight = validHeight + (if (needSpace) defaultSpace * 2 else 0f)
        val hCount = (realValidHeight / gridLineMargin).toInt()
        // 刷新水平方向的边框
        verticalBoundary = (height - hCount * gridLineMargin) / 2
        val topSpace = if (needSpace) defaultSpace else 0f
        // Draws hCount + 1 lines. Subtracting topSpace puts the first line at verticalBoundary +
        // lineWidth / 2, outside the defaultSpace margin.
        for (i in 0..hCount) {
            val y = lineWidth / 2 + i * gridLineMargin + startY - topSpace
            canvas.drawLine(lineWidth / 2 + startX, y, endX, y, gridLinePaint)
        }

    }

    protected fun drawYAxisLabels(canvas: Canvas) {
        // 绘制 Y 轴标签
        val yAxisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = dp(12f)
        }
        // This equals endY, so label 0 sits at the chart bottom and label yCount at startY.
        val chartBottom = (height - verticalBoundary - if (needSpace) defaultSpace else 0f)

        for (i in 0..yCount) {
            val ratio = i.toFloat() / yCount
            val y = chartBottom - ratio * validHeight
            // With dataMin 0, dataMax 100 and yCount 5, the labels read 0, 20, 40, 60, 80 and 100,
            // from bottom to top.
            val value = dataMin + ratio * (dataMax - dataMin)

            val label = String.format("%.0f", value)
            canvas.drawText(label, 0f, y, yAxisPaint)
        }
    }
}
