package yo.lib.gl.effects.water.animated

import curve.FloatColorCurve

/**
 * A river's colour over the wind speed in m/s: a darker green blue when calm, greyer as the wind
 * rises.
 */
class WindToWaterColorInterpolatorForRiver : FloatColorCurve(
    floatArrayOf(0f, 5f, 10f, 20f),
    intArrayOf(0x3a5a60, 0x42625e, 0x4e6a62, 0x647068),
)
