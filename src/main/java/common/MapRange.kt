package common

import app.util.FadeMath

/**
 * Maps this value from [inMin, inMax] onto [outMin, outMax], clamped to the ends.
 */
fun Float.mapRange(inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
    FadeMath.map(this, inMin, inMax, outMin, outMax)
