package app.compat

import android.content.Context

/**
 * Converts density-independent sizes to pixels on the context's display.
 */
object DisplayUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = Math.round(dpToPx(context, dp.toFloat()))

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPxInt(context: Context, dp: Float): Int = Math.round(dpToPx(context, dp))
}
