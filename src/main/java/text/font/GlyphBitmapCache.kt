/*
 * Renders each distinct string once into its own bitmap and texture, and returns the stored result
 * for later requests of the exact same string. The bitmap is sized to the ink bounds that the font
 * manager's text paint reports. The canvas, fill paint and text paint are shared with the font
 * manager, so their current settings shape every new glyph. Nothing removes entries.
 */
package text.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import app.landscape.core.GlyphBitmap
import java.util.HashMap

class GlyphBitmapCache(private val font: CachedTextFont) {

    private val glyphs = HashMap<String, GlyphBitmap>()
    private val canvas = font.fontManager.canvas
    private val bounds = Rect()
    private val textPaint = font.fontManager.getTextPaint()
    private val paint = font.fontManager.paint

    private fun renderGlyph(s: String): GlyphBitmap {

        val glyph = s

        textPaint.getTextBounds(glyph, 0, glyph.length, bounds)

        val advance = bounds.width();
        val offsetX = bounds.left
        val offsetY = bounds.top

        var bitmapW = (bounds.width())
        val bitmapH = bounds.height()
        // A string with empty ink bounds, such as the empty string, throws here instead of being
        // cached.
        if (bitmapW <= 0 || bitmapH <= 0) {
            throw RuntimeException("bitmapW=$bitmapW, bitmapH=$bitmapH, myText=$glyph bitmap width and hight must be > 0")
        }

        val cacheItem = GlyphBitmap(Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888));

        cacheItem.apply {
            // advanceWidth holds the horizontal advance and x, y the ink offset from the origin; layout
            // reads them under these names.
            advanceWidth = advance.toFloat()
            x = offsetX.toFloat();
            y = offsetY.toFloat();
        }

        canvas.setBitmap(cacheItem.bitmap);

        canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), paint);
        // Example: bounds left 2, top -15, right 30, bottom 4 give a 28 by 19 bitmap, and drawing
        // at (-2, 15) moves the ink's top-left corner to the bitmap's origin.
        canvas.drawText(glyph, 0, glyph.length, -cacheItem.x, -cacheItem.y, textPaint);

        cacheItem.sprite = font.fontManager.createTexture(cacheItem)

        return cacheItem
    }

    fun getGlyph(s: String): GlyphBitmap {
        glyphs[s]?.let {
            return it;
        }
        // cache miss
        val item = renderGlyph(s)
        glyphs[s] = item;

        return item;
    }

}
