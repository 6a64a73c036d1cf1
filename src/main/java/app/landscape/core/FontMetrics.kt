package app.landscape.core

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.max

/**
 * One font style's glyphs: each character is drawn once into its own bitmap, made a texture by
 * the font manager and cached. Positions are in pixels from the pen position on the baseline.
 */
open class FontMetrics(val fontManager: FontManager, val style: FontStyle) {
    private val glyphs = HashMap<Char, GlyphBitmap>()
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
        it.typeface = style.family.typeface
        it.textSize = style.size.toFloat()
        it.color = -0x1
    }
    private val bounds = Rect()

    /**
     * Distance from the top of a line to the baseline.
     */
    val ascent: Int = ceil(-paint.fontMetrics.ascent).toInt()

    val lineHeight: Int = ceil(paint.fontMetrics.descent - paint.fontMetrics.ascent).toInt()

    /**
     * The glyph of c: sprite is its texture, x and y the offset of its bitmap from the pen on the
     * top of the line, advanceWidth the advance to the next character.
     */
    fun getItem(c: Char): GlyphBitmap {
        glyphs[c]?.let { return it }
        val s = c.toString()
        paint.getTextBounds(s, 0, 1, bounds)
        val width = max(1, bounds.width())
        val height = max(1, bounds.height())
        val item = GlyphBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        item.x = bounds.left.toFloat()
        item.y = (ascent + bounds.top).toFloat()
        item.advanceWidth = paint.measureText(s)
        val canvas = fontManager.canvas
        canvas.setBitmap(item.bitmap)
        canvas.drawText(s, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
        item.sprite = fontManager.createTexture(item)
        glyphs[c] = item
        return item
    }
}
