/*
 * Holds a landscape point whose x, y, z and scale start as NaN; the factories set only the axes
 * they are given.
 */
package yo.lib.gl.stage.landscape

class LandscapePoint {
    @JvmField
    var x = Float.NaN
    @JvmField
    var y = Float.NaN
    @JvmField
    var z = Float.NaN
    var scale = Float.NaN

    companion object {
        @JvmStatic
        fun xyz(x: Float, y: Float, z: Float): LandscapePoint {
            val result = LandscapePoint()
            result.x = x
            result.y = y
            result.z = z
            return result
        }

        @JvmStatic
        fun xz(x: Float, z: Float): LandscapePoint {
            val result = LandscapePoint()
            result.x = x
            result.z = z
            return result
        }
    }
}
