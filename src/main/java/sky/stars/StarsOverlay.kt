package sky.stars

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Quad
import sky2.SkyComponent
import sky2.SkyDisplayBase

/**
 * Over the stars: a tap on the starry sky sends a shooting star across it, from a third of the
 * width down to the right, gone after DURATION_MS.
 */
class StarsOverlay(sky: SkyDisplayBase) : SkyComponent(sky) {
    private var star: Quad? = null
    private var age = 0f
    private val tickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            move(getContext().ticker.deltaMs.toFloat())
        }
    }

    fun handleTap() {
        if (star != null || width.isNaN()) return
        val quad = Quad()
        quad.name = "shootingStar"
        quad.setColor(0xffffff)
        quad.setSize(STAR_LENGTH, 1f)
        quad.x = width / 3f
        quad.y = height / 6f
        addChild(quad)
        star = quad
        age = 0f
        getContext().ticker.onTick.add(tickListener)
    }

    private fun move(deltaMs: Float) {
        val quad = star ?: return
        age += deltaMs
        quad.x += width * deltaMs / DURATION_MS / 2f
        quad.y += height * deltaMs / DURATION_MS / 8f
        quad.alpha = (1f - age / DURATION_MS).coerceAtLeast(0f)
        if (age >= DURATION_MS) finish()
    }

    private fun finish() {
        val quad = star ?: return
        getContext().ticker.onTick.remove(tickListener)
        removeChild(quad)
        star = null
    }

    override fun doDispose() {
        finish()
        super.doDispose()
    }

    companion object {
        private const val DURATION_MS = 800f
        private const val STAR_LENGTH = 24f
    }
}
