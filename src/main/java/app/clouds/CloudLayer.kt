package app.clouds

import app.flying.FlyingPart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad

/**
 * A cloud that drifts across the view at the given distance, starting at (x, y) in vector units,
 * at speed px per ms, with the given alpha. Its art is one plain shape.
 */
class CloudLayer(distance: Float) : FlyingPart(distance) {
    @JvmField
    var x = 0f

    @JvmField
    var y = 0f

    override fun createFlier(): DisplayObject {
        val cloud = Quad()
        cloud.setSize(120f, 30f)
        cloud.setColor(0xf4f6f8)
        return cloud
    }

    override fun doAttach() {
        minY = y
        maxY = y
        super.doAttach()
        flier?.x = x * vectorScale
    }
}
