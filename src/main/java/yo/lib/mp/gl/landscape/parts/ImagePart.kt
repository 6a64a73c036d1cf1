package yo.lib.mp.gl.landscape.parts

/**
 * One picture of the landscape's art, found on stage by its name, at a distance.
 */
open class ImagePart @JvmOverloads constructor(path: String?, distance: Float = Float.NaN) : DistancePart(path, distance)
