package app.landscape.components

import yo.lib.mp.gl.landscape.parts.MountainPart

/**
 * A mountain with snow on it all year: it always takes the snow tint for its distance.
 */
class SnowyMountain(path: String?, distance: Float) : MountainPart(path, distance) {
    override fun doUpdate() {
        val ob = dob ?: return
        setDistanceColorTransform(ob, distance, "snow")
    }
}
