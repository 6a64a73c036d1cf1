package d8

import android.content.Context
import android.graphics.Bitmap

/**
 * Blurs a sky mask for the photo editor's preview, so the sky's edge fades into the photo: a box
 * blur of [radius] pixels on a copy of the mask scaled by [scale] (0..1, smaller is faster),
 * brought back to the mask's size.
 */
class BlurProcessor(context: Context?) {
    private var disposed = false

    fun blur(mask: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (disposed) return null
        val factor = if (scale > 0f && scale <= 1f) scale else 1f
        val width = maxOf(1, (mask.width * factor).toInt())
        val height = maxOf(1, (mask.height * factor).toInt())
        val small = Bitmap.createScaledBitmap(mask, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        if (small != mask) small.recycle()
        val r = maxOf(1, (radius * factor).toInt())
        boxBlur(pixels, width, height, r, true)
        boxBlur(pixels, width, height, r, false)
        val blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (width == mask.width && height == mask.height) return blurred
        val result = Bitmap.createScaledBitmap(blurred, mask.width, mask.height, true)
        blurred.recycle()
        return result
    }

    fun dispose() {
        disposed = true
    }

    /**
     * One pass of a box blur along rows ([horizontal]) or columns, each channel averaged over
     * 2 * [r] + 1 pixels, clamped at the edges.
     */
    private fun boxBlur(pixels: IntArray, width: Int, height: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[if (horizontal) l * width + i else i * width + l]
            for (i in 0 until length) {
                var a = 0
                var red = 0
                var green = 0
                var blue = 0
                for (k in -r..r) {
                    val c = line[(i + k).coerceIn(0, length - 1)]
                    a += c ushr 24
                    red += (c shr 16) and 0xff
                    green += (c shr 8) and 0xff
                    blue += c and 0xff
                }
                val n = 2 * r + 1
                pixels[if (horizontal) l * width + i else i * width + l] =
                    ((a / n) shl 24) or ((red / n) shl 16) or ((green / n) shl 8) or (blue / n)
            }
        }
    }
}
