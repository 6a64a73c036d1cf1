package utils

import android.content.Context

/**
 * The screen's size in pixels, as the photo and cover loaders size their bitmaps by it.
 */
object ScreenUtils {
    /**
     * Width and height of the display in pixels: [width, height].
     */
    @JvmStatic
    fun screenSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }
}
