package rs.lib.mp.color

/**
 * A 0xRRGGBB color with a separate alpha (0..1).
 */
class ColorAlpha(@JvmField var color: Int = 0, @JvmField var alpha: Float = 1f)

typealias ColorWithAlpha = ColorAlpha
typealias Hsl = HslColor
