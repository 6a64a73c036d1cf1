/*
 * Smoke whose tuning tracks the absolute stepped wind speed and the temperature, recomputed
 * whenever Smoke.update runs. Stronger wind lowers intensity, shortens rise, lifetime and spawn
 * interval, speeds the fade, and widens spread, scale and expansion; warmer air lowers intensity.
 */
package smoke

import app.core.FloatRange
import app.util.FadeMath
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.abs

class StrongWindSmoke(
    subTextures: Array<TextureRegion>,
    container: DisplayObjectContainer? = null,
) : Smoke(subTextures, container) {

    override fun updateParameters() {
        val windSpeed = abs(windSpeed)
        val temperatureFactor = FadeMath.map(getTemperature(), -20f, 30f, 0.7f, 0.1f)
        val windFactorBoost = FadeMath.map(windSpeed, 1f, 20f, 1f, 0f)
        intensity = temperatureFactor * windFactorBoost
        riseTimeMs = FadeMath.map(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        lifetimeMs = FadeMath.map(windSpeed, 5f, 15f, 3000f, 200f).toLong()
        growthRate = FadeMath.map(windSpeed, 5f, 15f, 0.05f, 0.4f)
        val scale = FadeMath.map(windSpeed, 1f, 15f, 0.1f, 0.15f)
        // Scale varies by 25% either way; for example, 0.1 gives 0.075 to 0.125.
        val delta = scale / 100 * 25
        scaleRange = FloatRange(scale - delta, scale + delta)
        expansionRate = FadeMath.map(windSpeed, 0f, 15f, 0.04f, 0.1f)
        spread = FadeMath.map(windSpeed, 1f, 15f, 0.9f, 4f)
        val intervalMs = FadeMath.map(windSpeed, 1f, 12f, 800f, 1f)
        spawnIntervalRange = FloatRange(intervalMs, intervalMs)
    }
}
