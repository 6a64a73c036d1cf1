package yo.lib.gl.effects.water.animated

import curve.FloatColorCurve

/**
 * The sea's colour over the wind speed in m/s: deep blue when calm, greener and greyer as the wind
 * rises.
 */
class WindToWaterColorInterpolatorForSea : FloatColorCurve(
    floatArrayOf(0f, 5f, 10f, 20f),
    intArrayOf(0x2a6a9a, 0x3a7290, 0x4a7a80, 0x6a8078),
)
