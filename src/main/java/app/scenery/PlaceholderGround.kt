package app.scenery

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.parts.GroundPart

/**
 * Placeholder art for a landscape whose art is not shipped: its ground, one solid quad in the
 * given colour (0xRRGGBB) from the horizon down, across the whole view.
 */
class PlaceholderGround(private val color: Int) : GroundPart("ground", 50f, 1000f) {
    override fun doCreateDob(): DisplayObject {
        val manifest = landscape.requireInfo().manifest.defaultView
        val quad = Quad()
        val horizon = if (manifest.horizonLevel >= 0) manifest.horizonLevel else manifest.height / 2
        quad.y = horizon.toFloat()
        quad.setSize(manifest.width.toFloat(), (manifest.height - horizon).toFloat())
        quad.setColor(color)
        return quad
    }
}
