package rs.lib.mp.color

import kotlin.math.roundToInt

/**
 * Helpers for 0xRRGGBB colors (0xAARRGGBB where the name says argb).
 */
object ColorUtil {
    private fun channel(color: Int, shift: Int): Int = (color shr shift) and 0xff

    private fun rgb(r: Int, g: Int, b: Int): Int =
        (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /**
     * Linear mix per channel: t 0 gives from, t 1 gives to.
     */
    @JvmStatic
    fun interpolate(from: Int, to: Int, t: Float): Int {
        val r = channel(from, 16) + (channel(to, 16) - channel(from, 16)) * t
        val g = channel(from, 8) + (channel(to, 8) - channel(from, 8)) * t
        val b = channel(from, 0) + (channel(to, 0) - channel(from, 0)) * t
        return rgb(r.roundToInt(), g.roundToInt(), b.roundToInt())
    }

    @JvmStatic
    fun interpolate(from: Int, t: Float, to: Int): Int = interpolate(from, to, t)

    /**
     * Per channel product, 0xffffff being the identity.
     */
    @JvmStatic
    fun multiply(a: Int, b: Int): Int {
        return rgb(
            (channel(a, 16) * channel(b, 16) / 255f).roundToInt(),
            (channel(a, 8) * channel(b, 8) / 255f).roundToInt(),
            (channel(a, 0) * channel(b, 0) / 255f).roundToInt()
        )
    }

    /**
     * Every channel times f, clamped to 255.
     */
    @JvmStatic
    fun scale(color: Int, f: Float): Int {
        return rgb(
            (channel(color, 16) * f).roundToInt(),
            (channel(color, 8) * f).roundToInt(),
            (channel(color, 0) * f).roundToInt()
        )
    }

    /**
     * Perceived brightness from 0 (black) to 1 (white), Rec. 601 weights.
     */
    @JvmStatic
    fun brightness(color: Int): Float {
        return (0.299f * channel(color, 16) + 0.587f * channel(color, 8) + 0.114f * channel(color, 0)) / 255f
    }

    /**
     * from moved towards to by t; the same as interpolate.
     */
    @JvmStatic
    fun mix(from: Int, t: Float, to: Int): Int = interpolate(from, to, t)

    /**
     * The rgb color with alpha (0..1) in the top byte.
     */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int {
        return ((alpha.coerceIn(0f, 1f) * 255).roundToInt() shl 24) or (color and 0xffffff)
    }

    @JvmStatic
    fun toArgb(color: Int): Int = color or -0x1000000

    /**
     * Draws the argb color over the rgb background by its alpha.
     */
    @JvmStatic
    fun blend(background: Int, argb: Int): Int {
        val alpha = ((argb ushr 24) and 0xff) / 255f
        return interpolate(background and 0xffffff, argb and 0xffffff, alpha)
    }
}
