package app.buffer

import kotlin.math.cos
import kotlin.math.sin

/**
 * Four floats handed to a shader as one vec4 (or mat2) uniform, kept in data. The arithmetic
 * returns a new vector; set, setAll and setRgb change this one.
 */
class Vec4(x: Float, y: Float, z: Float, w: Float) {
    @JvmField
    val data = floatArrayOf(x, y, z, w)

    constructor(value: Float) : this(value, value, value, value)

    constructor() : this(0f)

    constructor(rgb: Color, w: Float) : this(rgb.r, rgb.g, rgb.b, w)

    constructor(xy: ControlPoint, zw: ControlPoint) : this(xy.x, xy.y, zw.x, zw.y)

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

    var w: Float
        get() = data[3]
        set(value) {
            data[3] = value
        }

    /**
     * The first three values as a colour.
     */
    val rgb: Color
        get() = Color(x, y, z)

    operator fun get(index: Int): Float = data[index]

    operator fun set(index: Int, value: Float) {
        data[index] = value
    }

    fun setAll(other: Vec4) {
        other.data.copyInto(data)
    }

    fun setRgb(color: Color) {
        x = color.r
        y = color.g
        z = color.b
    }

    fun copy(): Vec4 = Vec4(x, y, z, w)

    fun swapXY(): Vec4 = Vec4(y, x, z, w)

    operator fun plus(other: Vec4): Vec4 = Vec4(x + other.x, y + other.y, z + other.z, w + other.w)

    fun add(value: Float): Vec4 = Vec4(x + value, y + value, z + value, w + value)

    fun subtract(value: Float): Vec4 = add(-value)

    operator fun minus(value: Float): Vec4 = add(-value)

    fun multiply(factor: Float): Vec4 = Vec4(x * factor, y * factor, z * factor, w * factor)

    operator fun times(factor: Float): Vec4 = multiply(factor)

    /**
     * A touch stroke (RippleSimulation's points) is one vec4: where the finger is now in x, y and
     * where the stroke was last sent from in z, w; age grows while the touch is held.
     */
    var current: ControlPoint
        get() = ControlPoint(x, y)
        set(value) {
            x = value.x
            y = value.y
        }

    var target: ControlPoint
        get() = ControlPoint(z, w)
        set(value) {
            z = value.x
            w = value.y
        }

    var age = 0f

    /**
     * Each value taken as a fraction of the way from 0 to the matching value of bounds, e.g. a
     * point of the unit square into texels.
     */
    fun interpolate(bounds: Vec4): Vec4 = Vec4(x * bounds.x, y * bounds.y, z * bounds.z, w * bounds.w)

    fun toArray(): FloatArray = data.copyOf()

    override fun equals(other: Any?): Boolean = other is Vec4 && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    companion object {
        /**
         * The 2x2 rotation by angle radians, column by column as a mat2 uniform takes it.
         */
        @JvmStatic
        fun rotation(angle: Float): Vec4 {
            val c = cos(angle)
            val s = sin(angle)
            return Vec4(c, s, -s, c)
        }
    }
}
