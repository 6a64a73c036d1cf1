package app.buffer

/**
 * Four floats handed to a shader as one vec4 uniform.
 */
class Vector4(val x: Float, val y: Float, val z: Float, val w: Float) {

    fun toArray(): FloatArray = floatArrayOf(x, y, z, w)
}
