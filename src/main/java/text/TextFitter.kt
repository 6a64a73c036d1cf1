package text

import android.content.Context
import android.graphics.Paint

/**
 * Measures a text's width at a text size (in pixels), with the default typeface, for fitting it
 * into a widget.
 */
class TextFitter(context: Context) {
    @JvmField
    var textSize = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun measure(text: String?): Int {
        paint.textSize = textSize.toFloat()
        return Math.ceil(paint.measureText(text ?: "").toDouble()).toInt()
    }
}
