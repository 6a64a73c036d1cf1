/*
 * Supplies Stage.Factory instances whose create method wraps the given renderer in an
 * AndroidYoStage.
 */
package yo.wallpaper

import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.Stage
import yo.lib.gl.stage.AndroidYoStage

class AndroidStageFactory internal constructor() : Stage.Factory {
    override fun create(renderer: RenderStage): Stage {
        return AndroidYoStage(renderer)
    }
}
