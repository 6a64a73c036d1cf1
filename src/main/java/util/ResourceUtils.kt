/*
 * Divides a dimension's pixel size by the display density and rounds it, so 48 px at density 3
 * gives 16.
 */
package util

import android.content.Context

/**
 * Reads dimension resources in density-independent units.
 */
object ResourceUtils {
    @JvmStatic
    fun getDimensionDp(context: Context, id: Int): Int {
        val resources = context.resources
        return Math.round(resources.getDimension(id) / resources.displayMetrics.density)
    }
}
