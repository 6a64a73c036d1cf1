package app.buffer

/**
 * A colour as three floats (red, green, blue) in 0..1, for shader uniforms; one value sets all
 * three, and an Int is read as 0xRRGGBB.
 */
class Color(@JvmField val r: Float, @JvmField val g: Float, @JvmField val b: Float) {

    constructor(value: Float) : this(value, value, value)

    constructor(rgb: Int) : this(
        (rgb shr 16 and 0xff) / 255f,
        (rgb shr 8 and 0xff) / 255f,
        (rgb and 0xff) / 255f
    )

    /**
     * Channel by channel, as a light colour tints a surface.
     */
    fun multiply(other: Color): Color = Color(r * other.r, g * other.g, b * other.b)

    fun scale(factor: Float): Color = Color(r * factor, g * factor, b * factor)

    fun add(other: Color): Color = Color(r + other.r, g + other.g, b + other.b)
}
