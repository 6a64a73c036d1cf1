/*
 * Float helpers for easing and animation: clamping, wrapping, linear and smooth interpolation, a
 * cubic Bezier timing curve solved by bisection, and an overshoot curve.
 */
package app.util

import app.buffer.ControlPoint
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object Interpolation {

    fun clamp(value: Float, min: Float, max: Float): Float = min(max(value, min), max)

    fun floatMod(value: Float, modulus: Float): Float {
        // Wraps into [0, modulus) for a positive modulus: -30 % 360 is -30, plus 360 gives 330.
        var v = value % modulus
        if (v < 0) v += modulus
        return v
    }

    fun lerp(start: Float, end: Float, fraction: Float): Float =
        start + (end - start) * fraction

    fun clamp01(value: Float): Float {
        return when {
            value > 1f -> 1f
            value < 0f -> 0f
            else -> value
        }
    }

    fun smoothstep(x: Float): Float = x * x * (3 - 2 * x)

    fun smoothstepInverse(value: Float, from: Float, to: Float): Float {
        // Equal from and to divide by zero; clamp01 turns +/-Infinity into 1 or 0, but NaN
        // passes through.
        val t = clamp01((value - from) / (to - from))
        return smoothstep(t)
    }

    fun square(x: Float): Float = x * x

    fun inverseLerp(value: Float, start: Float, end: Float): Float =
        clamp01((value - start) / (end - start))

    /**
     * Treats the curve as a timing function from (0,0) to (1,1). It bisects t twelve times until
     * the curve's x meets x, to within 1/4096, then returns y at that t. The bisection needs x to
     * rise with t.
     */
    fun solveCubicBezier(p1: ControlPoint, p2: ControlPoint, x: Float): Float {
        if (x > 0.999f) return 1f
        if (x < 0.001f) return 0f
        var start = 0f
        var end = 1f
        var midpoint = 0f
        repeat(12) {
            midpoint = lerp(start, end, 0.5f)
            if (cubicBezier(0f, p1.x, p2.x, 1f, midpoint) < x) {
                start = midpoint
            } else {
                end = midpoint
            }
        }
        return cubicBezier(0f, p1.y, p2.y, 1f, midpoint)
    }

    private fun cubicBezier(a: Float, b: Float, c: Float, d: Float, t: Float): Float {
        val mt = 1 - t
        val mt2 = mt * mt
        val t2 = t * t
        return a * mt2 * mt + b * 3f * mt2 * t + c * 3f * mt * t2 + d * t2 * t
    }

    /**
     * For a positive scale this is the arc length of y = scale * x^2 / tension^2 from 0 to x. An x
     * of 0 gives 0, and a scale or tension of 0 divides by zero.
     */
    fun overshoot(x: Float, tension: Float, scale: Float): Float {
        val tension2 = tension * tension
        val term = asinh(abs(scale) * 2f * x / tension2) * tension2
        val fourScale = 4f * scale
        return term / fourScale + x * sqrt(fourScale * scale * x * x / (tension2 * tension2) + 1f) / 2f
    }
}
