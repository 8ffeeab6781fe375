package cn.allenex.uicomponentsdk.utils

import android.util.TypedValue
import android.view.View

/**
 * Converts dp to px with this view's display metrics.
 */
fun View.dp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
