package sprite

import app.core.FloatRange
import rs.lib.mp.pixi.Quad
import util.RandomUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A sprite that may show in the landscape: on attach, with spawnChance, one sprite is placed at a
 * random point of xRange and yRange (vector units) at spawnDistance. Its art is missing: a plain
 * placeholder shape.
 */
class SpriteRangePart : LandscapePart() {
    var spawnDistance = Float.NaN
    var spawnChance = 0f
    var xRange = FloatRange(0f, 0f)
    var yRange = FloatRange(0f, 0f)
    private var sprite: Quad? = null

    override fun doAttach() {
        if (Math.random() >= spawnChance) return
        val quad = Quad()
        quad.setSize(8f * vectorScale, 8f * vectorScale)
        quad.setColor(0x404040)
        quad.x = RandomUtils.randomFloat(xRange.start, xRange.end) * vectorScale
        quad.y = RandomUtils.randomFloat(yRange.start, yRange.end) * vectorScale
        val pixelsPerMeter = if (view.isReady) view.projector.factor else 1f
        if (!spawnDistance.isNaN()) quad.pseudoZ = spawnDistance * pixelsPerMeter
        container.addChild(quad)
        sprite = quad
    }

    override fun doDetach() {
        val quad = sprite ?: return
        container.removeChild(quad)
        sprite = null
    }
}
