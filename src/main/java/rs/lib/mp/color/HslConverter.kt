/*
 * Converts between packed 0xRRGGBB ints and HslColor with the hexagonal HSL formulas: toHsl fills
 * and returns the HslColor the caller passes in, and toRgb packs one back into an int. A round
 * trip gives back the color up to the rounding of each channel to 0..255.
 */
package rs.lib.mp.color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Converts 0xRRGGBB colors to and from HslColor.
 */
object HslConverter {
    @JvmStatic
    fun toHsl(rgb: Int, out: HslColor): HslColor {
        val r = ((rgb shr 16) and 0xff) / 255f
        val g = ((rgb shr 8) and 0xff) / 255f
        val b = (rgb and 0xff) / 255f
        val maxC = max(r, max(g, b))
        val minC = min(r, min(g, b))
        val l = (maxC + minC) / 2
        val d = maxC - minC
        var h = 0f
        var s = 0f
        if (d != 0f) {
            // Pure red (r=1, g=b=0) gives l=0.5 and d=1, so s=1 and h=0; gray skips this block and
            // keeps h=s=0.
            s = d / (1 - abs(2 * l - 1))
            h = when (maxC) {
                r -> 60 * (((g - b) / d) % 6)
                g -> 60 * ((b - r) / d + 2)
                else -> 60 * ((r - g) / d + 4)
            }
            // Kotlin's % keeps the sign, so g<b yields a negative hue: r=1, g=0, b=0.5 gives -30,
            // stored as 330.
            if (h < 0) h += 360f
        }
        out.setHue(h)
        out.setSaturation(s)
        out.setLightness(l)
        return out
    }

    @JvmStatic
    fun toRgb(hsl: HslColor): Int {
        val l = hsl.getLightness()
        val c = (1 - abs(2 * l - 1)) * hsl.getSaturation()
        // Wraps any hue, negative ones too, into 0 until 360: -30 gives -30, then 330.
        val hue = ((hsl.getHue() % 360) + 360) % 360
        val x = c * (1 - abs((hue / 60) % 2 - 1))
        val m = l - c / 2
        val r: Float
        val g: Float
        val b: Float
        when ((hue / 60).toInt()) {
            0 -> { r = c; g = x; b = 0f }
            1 -> { r = x; g = c; b = 0f }
            2 -> { r = 0f; g = c; b = x }
            3 -> { r = 0f; g = x; b = c }
            4 -> { r = x; g = 0f; b = c }
            else -> { r = c; g = 0f; b = x }
        }
        fun channel(v: Float): Int = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
}
