package app.eggs

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.pelsaLix.Egg

/**
 * An egg of the egg hunt hidden in a landscape's view: it shows while the egg is not found yet.
 * Its art is one plain shape.
 */
class EggSprite(egg: Egg, private val view: LandscapeView) : Quad() {
    /**
     * The egg's distance in meters: it takes the landscape light's tint for that distance.
     */
    override fun setDistance(value: Float) {
        super.setDistance(value)
        val ct = requestColorTransform()
        view.context.fillColorArray(ct, value)
        applyColorTransform()
    }

    init {
        setSize(10f, 13f)
        setColor(0xf2c12e)
        isVisible = !egg.isFound
    }

    /**
     * Places the egg at (x, y) in the given container's own space.
     */
    fun placeIn(container: DisplayObjectContainer, x: Float, y: Float) {
        this.x = x
        this.y = y
    }
}
