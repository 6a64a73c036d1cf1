package airport.runaway

import app.graphics.math.SoundLibrary
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The airport's planes: the part whose children hold the Plane parts. Each plane builds its body
 * from the shared aircraft sprite tree and plays its sounds through the landscape's sound pool.
 */
class PlanesPart(id: String?, path: String?) : LandscapePart(id, path) {
    /**
     * The aircraft sprite tree of the core textures; null while it is not loaded.
     */
    val spriteTree: SpriteTree?
        get() = CoreStage.instance.coreTexturesRepo.aircraftsTask.spriteTree

    fun getSoundPool(): SoundLibrary? = context.soundHandle
}
