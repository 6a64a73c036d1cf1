/*
 * Supplies the fonts and glyph textures for the cached text path. Every font it creates is a
 * CachedTextFont bound to this manager, and every glyph bitmap becomes a texture on the renderer's
 * texture manager.
 */
package text.font

import app.buffer.ByteArrayBuffer
import app.landscape.core.FontManager
import app.landscape.core.FontMetrics
import app.landscape.core.FontStyle
import app.landscape.core.GlyphBitmap
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureRegion
import java.nio.ByteBuffer

class PixiFontManager(val renderer: RenderStage) : FontManager() {
    override fun createFont(manager: FontManager, style: FontStyle): FontMetrics{
        return CachedTextFont(this, style)
    }

    /**
     * Copies the glyph bitmap's RGBA pixels into a texture of the renderer's texture manager.
     */
    override fun createTexture(item: GlyphBitmap): TextureRegion {
        val bitmap = item.bitmap
        // A heap buffer of byteCount bytes backs array(), so the copied pixels move into the
        // texture's byte buffer in one put.
        val pixels = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        val data = ByteArrayBuffer(pixels.capacity())
        data.put(pixels.array())
        val texture = BaseTexture(renderer.manager, bitmap.width, bitmap.height, 4, data, 0)
        return TextureRegion(texture)
    }
}
