/*
 * Gives CoreStage a PixiFontManager built on the renderer, which must be an AndroidRenderer or the
 * cast throws.
 */
package yo.lib.gl.stage

import app.landscape.core.FontManager
import render.AndroidRenderer
import rs.lib.mp.pixi.RenderStage
import text.font.PixiFontManager
import yo.lib.mp.gl.core.CoreStage

public class AndroidYoStage(renderer: RenderStage) : CoreStage(renderer) {
    override fun doCreateFontManager(): FontManager {
        return PixiFontManager(renderer as AndroidRenderer)
    }
}
