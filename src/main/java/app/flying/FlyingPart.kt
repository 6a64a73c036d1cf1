package app.flying

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * Something that crosses the view from left to right again and again at the given distance, at
 * a height between minY and maxY (vector units), speed px per ms, with the given alpha; it
 * pauses while the landscape does. Its art is one plain shape.
 */
open class FlyingPart(distance: Float) : DistancePart("flying", distance) {
    @JvmField
    var minY = 0f

    @JvmField
    var maxY = 0f

    @JvmField
    var speed = 0.1f

    @JvmField
    var alpha = 1f

    protected var flier: DisplayObject? = null
        private set

    /**
     * While positive, the flier waits out of view this many ms before it sets out again.
     */
    protected var pauseMs = 0f

    private val tickListener = EventListener<Event2> { step(context.ticker.deltaMs) }

    protected open fun createFlier(): DisplayObject {
        val quad = Quad()
        quad.setSize(8f, 4f)
        quad.setColor(0xf2e6a0)
        return quad
    }

    /**
     * Called when the flier has left the view; by default it starts again at the left edge.
     */
    protected open fun onCrossed() {
        launch()
    }

    protected fun launch() {
        val flier = flier ?: return
        flier.x = -START_OFFSET
        flier.y = (minY + (maxY - minY) * Math.random().toFloat()) * vectorScale
    }

    override fun doAttach() {
        super.doAttach()
        val flier = createFlier()
        flier.alpha = alpha
        this.flier = flier
        container.addChild(flier)
        launch()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        flier?.let { it.parent?.removeChild(it) }
        flier = null
    }

    private fun step(deltaMs: Long) {
        val flier = flier ?: return
        if (!isPlay) return
        if (pauseMs > 0f) {
            pauseMs -= deltaMs
            if (pauseMs <= 0f) launch()
            return
        }
        flier.x += speed * vectorScale * deltaMs
        if (flier.x > view.width) onCrossed()
    }

    companion object {
        private const val START_OFFSET = 10f
    }
}
