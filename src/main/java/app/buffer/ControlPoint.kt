package app.buffer

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A point or direction in 2D, such as a bezier control point; one value sets both coordinates.
 * The values are kept in data, as a vec2 uniform takes them; the arithmetic returns a new point.
 */
class ControlPoint(x: Float, y: Float) {
    @JvmField
    val data = floatArrayOf(x, y)

    constructor(value: Float) : this(value, value)

    constructor() : this(0f)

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

    operator fun plus(other: ControlPoint): ControlPoint = ControlPoint(x + other.x, y + other.y)

    operator fun minus(other: ControlPoint): ControlPoint = ControlPoint(x - other.x, y - other.y)

    operator fun times(factor: Float): ControlPoint = ControlPoint(x * factor, y * factor)

    fun multiply(factor: Float): ControlPoint = times(factor)

    fun dot(other: ControlPoint): Float = x * other.x + y * other.y

    override fun equals(other: Any?): Boolean = other is ControlPoint && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    /**
     * Turned by degrees, counter-clockwise for y up: (1, 0) turned by 90 is (0, 1).
     */
    fun rotate(degrees: Float): ControlPoint {
        val a = Math.toRadians(degrees.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        return ControlPoint(x * c - y * s, x * s + y * c)
    }

    /**
     * Scales this point to length 1; a zero point stays zero.
     */
    fun normalize() {
        val length = sqrt(x * x + y * y)
        if (length == 0f) return
        x /= length
        y /= length
    }
}
