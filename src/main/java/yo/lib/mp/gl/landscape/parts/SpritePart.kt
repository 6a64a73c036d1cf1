package yo.lib.mp.gl.landscape.parts

/**
 * One sprite of the landscape's art, found on stage by its name, at a distance.
 */
open class SpritePart @JvmOverloads constructor(path: String?, distance: Float = Float.NaN) : DistancePart(path, distance)
