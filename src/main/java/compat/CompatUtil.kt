package compat

import android.content.Context

/**
 * The size, given in pixels, in density-independent units, as RemoteViews take text sizes.
 */
object CompatUtil {
    @JvmStatic
    fun pxToDp(context: Context, sizePx: Int): Int {
        return Math.round(sizePx / context.resources.displayMetrics.density)
    }
}
