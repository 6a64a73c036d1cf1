package text.font

import app.landscape.core.FontManager
import app.landscape.core.FontMetrics
import app.landscape.core.FontStyle
import rs.lib.mp.pixi.RenderStage

class PixiFontManager(val renderer: RenderStage) : FontManager() {
    /**
     * The manager argument is ignored; every font is created against this manager.
     */
    override fun createFont(manager: FontManager, style: FontStyle): FontMetrics{
        return CachedTextFont(this, style)
    }
}
