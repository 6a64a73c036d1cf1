package light

import curve.FloatColorCurve

/**
 * The ambient colour of a clear sky over the sun's elevation in degrees: dark blue at night,
 * warm at the horizon, white by day.
 */
class AmbientColorCurve : FloatColorCurve(
    floatArrayOf(-18f, -6f, 0f, 20f),
    intArrayOf(0x28324a, 0x5a5a80, 0xe0b090, 0xffffff),
)
