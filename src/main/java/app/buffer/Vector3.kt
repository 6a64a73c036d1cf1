package app.buffer

import kotlin.math.sqrt

/**
 * A point or direction in 3D, such as a ray from the camera through a screen point; the values
 * are kept in data, as a vec3 uniform takes them.
 */
class Vector3(x: Float, y: Float, z: Float) {
    @JvmField
    val data = floatArrayOf(x, y, z)

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    var z: Float
        get() = data[2]
        set(value) {
            data[2] = value
        }

    fun set(other: Vector3) {
        other.data.copyInto(data)
    }

    fun copy(): Vector3 = Vector3(x, y, z)

    /**
     * Turns this vector about the x axis by a mat2 given column by column (Vec4.rotation): y and
     * z are multiplied by the matrix, x stays. Returns this vector.
     */
    fun transform(rotation: Vec4): Vector3 {
        val y0 = y
        val z0 = z
        y = rotation[0] * y0 + rotation[2] * z0
        z = rotation[1] * y0 + rotation[3] * z0
        return this
    }

    /**
     * Scales this vector to length 1; a zero vector stays zero.
     */
    fun normalize() {
        val length = sqrt(x * x + y * y + z * z)
        if (length == 0f) return
        x /= length
        y /= length
        z /= length
    }

    fun xy(): ControlPoint = ControlPoint(x, y)
}
