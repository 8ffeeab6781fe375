/*
 * Draws a scrolling line chart on a surface view. Values are queued by addData or setData into a
 * pending list, mOriginData, under originDataLock. Each startDraw moves queued values into mData,
 * which holds at most maxSize points, then draws the layers in order: grid, line and end marker,
 * optional goal line, and finally the legend on top. Producers and the drawing path share only the
 * pending list and the useCache flag, and they touch both under the same lock.
 */
package cn.allenex.uicomponentsdk.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import androidx.core.content.ContextCompat
import cn.allenex.uicomponentsdk.R
import cn.allenex.uicomponentsdk.utils.dp
import java.util.LinkedList

class AlleNexDataSurfaceView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseAlleNexDataSurfaceView(context, attributeSet, defStyleAttr) {
    companion object {
        private const val TAG = "AlleNexSV"
    }

    /**
     * Shared by all three legend labels, so drawText sets its colour again before each label.
     */
    private val changePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Fills the legend background; drawText gives it the SRC transfer mode only while that
     * background is drawn.
     */
    private val clearPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }
    var chartIllustrate: String = "" // 图表图例

    private var goalColorIllustrate: String = "" // 目标线图例

    private var lineIllustrate: String = "" // 实时线图例
    /**
     * Refilled by getTextBounds on every drawText call; an empty string gives a zero-width rect,
     * which drawText treats as "no label".
     */
    private val chartIllustrateRect = Rect()
    private val goalColorIllustrateRect = Rect()
    private val lineIllustrateRect = Rect()

    private var canShowGoalLine = false // 显示目标专注度线
    /**
     * Set only by setData and cleared only by startDraw once the batch has been consumed.
     */
    private var useCache = false // 使用缓存
    /**
     * When non-null it also switches the last point's inner circle to goalLineColor, even if the
     * goal line itself is hidden.
     */
    var goalValue: Double? = null  // 目标专注度线上的数值
    private val goalValueTextPaint: Paint by lazy {
        Paint().apply {
            textSize = dp(12f)
            textAlign = Paint.Align.RIGHT
            color = color_80FFFFFF
        }
    }
    /**
     * When true, the canvas is translated to the bottom edge and valueToY negates, so larger
     * values sit higher.
     */
    var isFromBottomToTop = true

    /**
     * 图表中最多展示的数据点个数
     */
    var maxSize: Int = 100

    /**
     * 原始数据
     */
    private var mOriginData: LinkedList<Double> = LinkedList()

    // Guards mOriginData, which setData replaces, and the frame's use of it.
    private val originDataLock = Any()

    /**
     * 图表中展示的数据
     */
    private val mData: LinkedList<Double> = LinkedList<Double>()

    var goalLineColor = Color.WHITE // 目标线颜色

    /**
     * Has a visible effect only while goalValue is non-null, because drawGoalLine returns early
     * otherwise.
     */
    fun showGoalLine(canShowGoalLine: Boolean) {
        this.canShowGoalLine = canShowGoalLine
    }

    private var illustrateBackgroundColor =
        ContextCompat.getColor(
            context,
            R.color.color_33080A0E
        )

    /**
     * Copies gridLinePaint as it is at first access, which is in initPaint, and initPaint then
     * widens and strokes the copy.
     */
    private val goalLinePaint: Paint by lazy {
        Paint(gridLinePaint)
    }

    /**
     * Runs after the base class has initialised, so needDrawLastPoint and the boundaries are read
     * once here; changing them later does not redo the widening.
     */
    init {
        surfaceHolder.addCallback(this)
        initPaint()
        if (needDrawLastPoint) {
            horizontalBoundary = horizontalBoundary.coerceAtLeast(lastPointOuterRadius)
            verticalBoundary = verticalBoundary.coerceAtLeast(lastPointOuterRadius)
        }
    }

    private fun initPaint() {
        goalLinePaint.strokeWidth = dp(2f)
        goalLinePaint.style = Paint.Style.STROKE
        linePaint.color = lineColor
        changePaint.style = Paint.Style.FILL
        changePaint.strokeWidth = dp(1.5f)
        changePaint.textSize = dp(12f)
        changePaint.textAlign = Paint.Align.CENTER
        // Accessing clearPaint here creates the lazy paint, and the background colour is set once
        // for every later legend.
        clearPaint.color = illustrateBackgroundColor
    }

    /**
     * Nothing is drawn for the line until a value has been queued, because both lists start empty.
     */
    override fun startDraw(canvas: Canvas) {
        super.startDraw(canvas)
        onDrawGridLine(canvas)
        synchronized(originDataLock) {
            if (this.mOriginData.isNotEmpty() || mData.isNotEmpty()) {
                // A cached batch is appended whole and only its newest maxSize points are kept.
                // For example, 150 points with maxSize 100 drop the first 50. The flag is cleared
                // and the batch consumed, so later frames go back to one point per frame.
                if (useCache) {
                    useCache = false
                    mData.addAll(mOriginData)
                    mOriginData.clear()
                    if (mData.size > maxSize) {
                        val end = mData.size - maxSize
                        mData.subList(0, end).clear()
                    }
                } else {
                    // With nothing queued but data already shown, a placeholder 1.0 is appended,
                    // so the line still advances one step each frame.
                    mOriginData.removeFirstOrNull().let { first ->
                        if (first == null) {
                            mData.add(1.0)
                        } else {
                            mData.add(first)
                        }
                        // The size is trimmed after adding, so mData holds at most maxSize
                        // points, as after a cached batch.
                        if (mData.size > maxSize) {
                            mData.removeFirst()
                        }
                    }
                }
                // Drawing stays inside the lock, so addData and setData wait until this frame's
                // line is drawn.
                onDrawLine(canvas)
            }
        }
        // The goal line and legend come after the data line, so they are painted over it.
        drawGoalLine(canvas)
        drawText(canvas)
    }

    private fun onDrawLine(canvas: Canvas) {
        canvas.save()
        linePath.reset()
        linePaint.color = lineColor
        if (isFromBottomToTop)
            canvas.translate(0f, height.toFloat())
        // For example, validWidth 990 with maxSize 100 places points 10 px apart.
        val dataOffset = this.validWidth / (this.maxSize - 1) // 相邻两个点之间的间距  x轴
        var curX = 0f
        var curY = 0f
        // For example, 30 real points with maxSize 100 give 70 padding points. The real ones take
        // slots 70 to 99, so the newest always lands at the right edge.
        val initValueCount = this.maxSize - mData.size
        // 数据点少于最大个数时，先绘制前面几个值为1.0的虚拟点补齐，避免直线从origin开始
        var drawPointIndex = 0
        repeat(initValueCount) {
            curX = dataOffset * drawPointIndex + startX
            curY = valueToY(1.0)
            addLinePoint(drawPointIndex == 0, curX, curY)
            drawPointIndex++
        }
        // 绘制真实数据
        repeat(mData.size) { index ->
            curX = dataOffset * drawPointIndex + startX
            curY = valueToY(mData[index])
            addLinePoint(drawPointIndex == 0, curX, curY)
            drawPointIndex++
        }
        canvas.drawPath(linePath, linePaint)
        // 画折线图最后一个点
        if (needDrawLastPoint) {
            // curX and curY still hold the last real point after both loops.
            innerCirclePaint.color = if (goalValue == null) lineColor else goalLineColor
            canvas.drawCircle(curX, curY, lastPointOuterRadius, outerCirclePaint)
            canvas.drawCircle(curX, curY, lastPointInnerRadius, innerCirclePaint)
        }

        canvas.restore()

    }

    /**
     * The y of a value on the canvas as onDrawLine translates it. Pixels per data unit: for
     * example, validHeight 200 with a range of 0..100 gives 2 px per unit.
     */
    private fun valueToY(data: Double): Float {
        val dataScale = this.validHeight / (this.dataMax - this.dataMin)
        val fromBottomToTop = if (isFromBottomToTop) -1 else 1
        // For example, height 300, startY 20, range 0..100, validHeight 200 and value 50 give 120.
        // That is negated to -120, which after the translate is 180 px from the top.
        return (startY + (data - this.dataMin) * dataScale).toFloat() * fromBottomToTop
    }

    // Drawn with the data line's mapping, so a point of goalValue sits on the goal line.
    private fun drawGoalLine(canvas: Canvas) {
        // Hidden when no goal value is set or showGoalLine(false) was called.
        val goal = goalValue ?: return
        if (!canShowGoalLine) return
        canvas.save()
        if (isFromBottomToTop)
            canvas.translate(0f, height.toFloat())
        val y = valueToY(goal)
        goalLinePaint.color = goalLineColor
        canvas.drawLine(startX, y, endX, y, goalLinePaint)
        // Right-aligned at endX by goalValueTextPaint and raised by lineWidth above the line, with
        // no decimals: 72.6 shows as "73".
        canvas.drawText(String.format("%.0f", goal), endX, y - lineWidth, goalValueTextPaint)
        canvas.restore()
    }

    private fun addLinePoint(
        isStart: Boolean,
        curX: Float,
        curY: Float,
    ) {
        if (isStart) {
            linePath.moveTo(curX, curY)
        } else {
            linePath.lineTo(curX, curY)

        }
    }

    /**
     * Labels are centred, so each x is a label's centre, not its left edge.
     */
    private fun drawText(canvas: Canvas) {
        if (chartIllustrate.isEmpty() && lineIllustrate.isEmpty() && goalColorIllustrate.isEmpty()) {
            return
        }
        canvas.save()
        val space =
            if (needSpace) {
                defaultSpace
            } else {
                0f
            }
        changePaint.getTextBounds(chartIllustrate, 0, chartIllustrate.length, chartIllustrateRect)
        changePaint.getTextBounds(
            goalColorIllustrate,
            0,
            goalColorIllustrate.length,
            goalColorIllustrateRect
        )
        changePaint.getTextBounds(lineIllustrate, 0, lineIllustrate.length, lineIllustrateRect)
        // An empty label contributes no width, so the background box shrinks to the labels
        // present.
        val goalWidth = if (goalColorIllustrateRect.width() != 0) {
            goalColorIllustrateRect.width() + defaultHorizontalPadding
        } else 0f
        val lineRectWidth = if (lineIllustrateRect.width() != 0) {
            lineIllustrateRect.width() + defaultHorizontalPadding
        } else 0f
        // SRC replaces the pixels under the box with the background colour instead of blending,
        // which hides the grid and line beneath the legend.
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        val legendTop = startY - space
        val maxHeight = chartIllustrateRect.height()
            .coerceAtLeast(goalColorIllustrateRect.height())
            .coerceAtLeast(lineIllustrateRect.height())
        canvas.drawRect(
            startX - lineWidth / 2,
            legendTop - lineWidth / 2,
            startX + chartIllustrateRect.width() + defaultHorizontalPadding * 2 + goalWidth + lineRectWidth,
            legendTop + maxHeight + defaultVerticalPadding * 2,
            clearPaint
        )
        // This local shadows the property startX, which the code reads as this.startX.
        var startX = 0f
        if (chartIllustrate.isNotEmpty()) {
            changePaint.color = color_80FFFFFF
            startX += chartIllustrateRect.width().toFloat() / 2 +
                    defaultHorizontalPadding + this.startX
            canvas.drawText(
                chartIllustrate,
                startX,
                legendTop + maxHeight + defaultVerticalPadding,
                changePaint
            )
        }
        if (goalColorIllustrate.isNotEmpty()) {
            // Each step adds half the previous label, one padding and half this label. For
            // example, a chart label 40 wide at centre 44 with padding 8 and a goal label 30 wide
            // gives 44 + 20 + 8 + 15 = 87.
            startX += chartIllustrateRect.width().toFloat() / 2 + defaultHorizontalPadding +
                    goalColorIllustrateRect.width().toFloat() / 2
            changePaint.color = goalLineColor
            canvas.drawText(
                goalColorIllustrate,
                startX,
                legendTop + maxHeight + defaultVerticalPadding,
                changePaint
            )
        }
        if (lineIllustrate.isNotEmpty()) {
            startX += goalColorIllustrateRect.width().toFloat() / 2 + defaultHorizontalPadding +
                    lineIllustrateRect.width().toFloat() / 2
            changePaint.color = ContextCompat.getColor(context, R.color.color_FFA6A7AF)
            canvas.drawText(
                lineIllustrate,
                startX,
                legendTop + maxHeight + defaultVerticalPadding,
                changePaint
            )
        }
        // Resetting the mode keeps SRC confined to the background rect.
        clearPaint.xfermode = null
        canvas.restore()

    }


    fun addData(data: Double) {
        synchronized(originDataLock) {
            mOriginData.add(data)
        }
    }

    /**
     * The list is swapped in, not merged, so values still queued from earlier are dropped. A false
     * isCache leaves an earlier pending true flag in place.
     */
    fun setData(data: LinkedList<Double>, isCache: Boolean = false) {
        Log.d(TAG, "setData isCache: $isCache data size ${data.size}")
        synchronized(originDataLock) {
            this.mOriginData = data
            if (isCache) {
                this.useCache = isCache
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "onDetachedFromWindow")
    }

    /**
     * Reports on the displayed points only; values still queued by addData or setData do not
     * count.
     */
    fun isEmpty() = mData.isEmpty()

}
