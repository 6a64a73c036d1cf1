package yo.lib.mp.gl.landscape.parts

/**
 * A mountain of the landscape's art at a distance; snowInWinter gives it a snowy look in winter.
 */
open class MountainPart(path: String?, distance: Float) : DistancePart(path, distance)
