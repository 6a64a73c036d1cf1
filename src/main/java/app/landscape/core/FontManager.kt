package app.landscape.core

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * Creates and caches the fonts (FontMetrics) of the stage's text, one per style, and turns glyph
 * bitmaps into textures. events fires when fonts must be laid out again.
 */
abstract class FontManager {
    val canvas = Canvas()

    /**
     * Clears a glyph bitmap before its text is drawn.
     */
    val paint = Paint().apply { color = 0 }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x1 }
    private val events = Signal<Event2>()
    private val fonts = HashMap<String, FontMetrics>()

    /**
     * The stage's UI atlas, which the stage hands on each time it is set.
     */
    var atlas: TextureAtlas? = null

    open fun createFont(manager: FontManager, style: FontStyle): FontMetrics {
        return FontMetrics(manager, style)
    }

    fun getMetrics(style: FontStyle): FontMetrics {
        return fonts.getOrPut(style.key) { createFont(this, style) }
    }

    fun getEvents(): Signal<Event2> = events

    fun getTextPaint(): TextPaint = textPaint

    /**
     * The texture of a glyph bitmap.
     */
    abstract fun createTexture(item: GlyphBitmap): TextureRegion

    /**
     * Forgets the fonts; text fields lay out again with new ones.
     */
    open fun dispose() {
        fonts.clear()
        events.dispatch(null)
    }
}
