package text.font

import app.debug2.Localizer
import app.landscape.core.FontManager
import app.landscape.core.FontMetrics
import app.landscape.core.FontStyle

/**
 * If created in debug mode, it creates a glyph bitmap cache, which is used
 * to render Arabic words.
 */
class CachedTextFont(fontManager: FontManager, style: FontStyle) : FontMetrics(fontManager, style) {

    var glyphCache:GlyphBitmapCache? = null
        private set

    init {
        // The cache exists only when the debug flag is set at construction; later code that needs
        // it checks for null.
        if (Localizer.debug){
            glyphCache = GlyphBitmapCache(this)
        }
    }
}
