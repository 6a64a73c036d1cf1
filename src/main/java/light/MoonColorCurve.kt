package light

import curve.FloatColorCurve

/**
 * The colour of moonlight over the moon's elevation in degrees: none below the horizon, a pale
 * blue that brightens as the moon rises.
 */
class MoonColorCurve : FloatColorCurve(
    floatArrayOf(0f, 10f, 40f),
    intArrayOf(0x000000, 0x2e3a5a, 0x4a5a80),
)
