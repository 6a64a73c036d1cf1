package yo.lib.gl.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.building.lights.BuildingLights

/**
 * A building of the landscape's art with its window lights, laid over the body at its place in
 * the body's parent; dispose() takes the lights away again.
 */
class Building(@JvmField val dob: DisplayObject, @JvmField val lights: BuildingLights) {
    init {
        val parent = checkNotNull(dob.parent)
        lights.x = dob.x
        lights.y = dob.y
        parent.addChildAt(lights, parent.children.indexOf(dob) + 1)
    }

    fun dispose() {
        lights.parent?.removeChild(lights)
        lights.dispose()
    }
}
