package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A snowman that stands in the landscape while the seasonal visibility says so (winter days).
 */
open class SnowmanPart(path: String?) : LandscapePart(path) {
    private val visibleListener = EventListener<Any> { update() }

    override fun doCreateDob(): DisplayObject {
        // Placeholder art: one white shape.
        val quad = Quad()
        quad.setSize(20f, 40f)
        quad.setColor(0xffffff)
        return quad
    }

    override fun doAttach() {
        context.seasonalVisibility.snowmanVisibleEvent.add(visibleListener)
        update()
    }

    override fun doDetach() {
        context.seasonalVisibility.snowmanVisibleEvent.remove(visibleListener)
    }

    private fun update() {
        dob?.isVisible = context.seasonalVisibility.isSnowmanVisible
    }
}
