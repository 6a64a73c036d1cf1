package winter

import yo.lib.mp.gl.landscape.parts.ImagePart

/**
 * The village on the far hill: its picture, snowy in winter.
 */
class VillagePart(path: String?) : ImagePart(path) {
    init {
        snowInWinter = true
    }
}
