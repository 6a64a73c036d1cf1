package particles

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A particle source in the landscape at a distance: its position (x, y, vector units), spread and
 * particle scale. The particle art is missing: the source emits nothing visible.
 */
class ParticlePart(distance: Float) : LandscapePart() {
    var x = 0f
    var y = 0f
    var spread = 0f
    var scale = 1f

    init {
        setDistance(distance)
    }
}
