package light

import curve.FloatColorCurve

/**
 * The colour of the sky's light over the sun's elevation in degrees: a dark blue night, a blue
 * violet twilight, orange at sunrise and sunset, white from 30 degrees up.
 */
class SunColorCurve : FloatColorCurve(
    floatArrayOf(-18f, -6f, 0f, 10f, 30f),
    intArrayOf(0x1c2a4a, 0x4a4a7a, 0xffb070, 0xfff0d8, 0xffffff),
)
