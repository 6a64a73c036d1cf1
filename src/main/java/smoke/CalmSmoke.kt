/*
 * Smoke with fixed gentle tuning: everything is set once in init and updateParameters does
 * nothing, so wind and temperature changes never retune it.
 */
package smoke

import app.core.FloatRange
import core.Timing
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion

class CalmSmoke(puffSubTextures: Array<TextureRegion>, container: DisplayObjectContainer?) :
    Smoke(puffSubTextures, container) {
    init {
        intensity = 0.8f
        spawnIntervalRange = FloatRange(30f, 54f)
        riseTimeMs = 200
        lifetimeMs = 200
        growthRate = 0.65f
        val baseScale = 0.45f
        // 60% of 0.45 is 0.27, so scales range from 0.18 to 0.72.
        val delta = baseScale / 100 * 60
        scaleRange = FloatRange(baseScale - delta, baseScale + delta)
        expansionRate = 0.9f
        spawnOffsetY = -120f
        spread = 12f
        dragCoefficient = 2f
        rotating = false
        ticker.setDelay((Timing.scale * (1000 / 25f)).toLong())
    }

    override fun updateParameters() {}
}
