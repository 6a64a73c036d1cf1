/*
 * Landscape part that adds a GlowSprite to its container on attach and disposes it on detach.
 */
package app.landscape.glow

import yo.lib.mp.gl.landscape.core.LandscapePart

class GlowPart : LandscapePart() {
    private lateinit var glow: GlowSprite

    override fun doAttach() {
        glow = GlowSprite(view)
        container.addChild(glow)
    }

    override fun doDetach() {
        glow.dispose()
    }
}
