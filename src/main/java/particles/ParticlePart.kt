package particles

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A particle source in the landscape at a distance: its position (x, y, vector units), spread and
 * particle scale. The particle art is missing: the source shows as one small placeholder shape.
 */
class ParticlePart(distance: Float) : LandscapePart("particles") {
    var x = 0f
    var y = 0f
    var spread = 0f
    var scale = 1f

    init {
        setDistance(distance)
    }

    override fun doCreateDob(): DisplayObject {
        val quad = Quad()
        quad.setSize(4f * scale * vectorScale, 4f * scale * vectorScale)
        quad.setColor(0xd0d8e0)
        quad.x = x * vectorScale
        quad.y = y * vectorScale
        return quad
    }
}
