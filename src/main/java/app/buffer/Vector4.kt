package app.buffer

/**
 * Four floats handed to a shader as one vec4 uniform; one value sets all four.
 */
data class Vector4(val x: Float, val y: Float, val z: Float, val w: Float) {

    constructor(value: Float) : this(value, value, value, value)

    fun toArray(): FloatArray = floatArrayOf(x, y, z, w)
}
