/*
 * Spawned planes share one ticker listener: the first spawned plane subscribes it and the last
 * removed plane unsubscribes it. Each tick moves every plane and drops those past the right edge.
 * Disposal removes whatever planes remain.
 */
package planes

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Quad
import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * Planes crossing the sky from left to right, a third of the way down, each removed once it has
 * left the sky; they move with the landscape context's ticker.
 */
class PlaneLayer(sky: SkyDisplayBase) : SkyComponent(sky) {
    private val planes = ArrayList<Quad>()
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            move(getContext().ticker.deltaMs.toFloat())
        }
    }

    fun spawnPlane() {
        val plane = Quad()
        plane.name = "plane"
        plane.setColor(PLANE_COLOR)
        plane.setSize(PLANE_WIDTH, PLANE_HEIGHT)
        // Starting one plane width left of zero keeps the plane just off screen.
        plane.x = -PLANE_WIDTH
        // A NaN height means the layer is not sized yet, so the plane flies at the top.
        plane.y = if (height.isNaN()) 0f else height / 3f
        addChild(plane)
        if (planes.isEmpty()) getContext().ticker.onTick.add(tickListener)
        planes.add(plane)
    }

    private fun move(deltaMs: Float) {
        // Iterating over a copy lets removePlane shrink the list during the loop.
        for (plane in ArrayList(planes)) {
            // At 40 px/s, a 16 ms tick moves a plane 0.64 px.
            plane.x += SPEED * deltaMs / 1000f
            // Planes leave only once the width is known.
            if (!width.isNaN() && plane.x > width) removePlane(plane)
        }
    }

    private fun removePlane(plane: Quad) {
        planes.remove(plane)
        removeChild(plane)
        if (planes.isEmpty()) getContext().ticker.onTick.remove(tickListener)
    }

    override fun doDispose() {
        for (plane in ArrayList(planes)) removePlane(plane)
        super.doDispose()
    }

    companion object {
        private const val PLANE_COLOR = 0x404850
        private const val PLANE_WIDTH = 12f
        private const val PLANE_HEIGHT = 3f

        /**
         * Pixels per second.
         */
        private const val SPEED = 40f
    }
}
