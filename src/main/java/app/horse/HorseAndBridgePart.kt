package app.horse

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Quad
import yo.lib.mp.gl.landscape.parts.DistancePart

/**
 * A horse that walks over the bridge (drawn in front of the bridge's art, found by bridgePath):
 * each enabled animation starts at its point after its delay and walks at speed (vector units
 * a second) to the far edge of the view, one after another, round and round. Its art is one
 * plain shape.
 */
class HorseAndBridgePart(path: String?, bridgePath: String?) : DistancePart(path, Float.NaN, bridgePath) {
    @JvmField
    var speed = 1f

    private var animations: List<HorseAnimation> = emptyList()
    private var index = -1
    private var waitMs = 0f
    private var horse: DisplayObject? = null

    private val tickListener = EventListener<Event2> { step(context.ticker.deltaMs) }

    fun setAnimations(value: List<HorseAnimation>) {
        animations = value
    }

    override fun doCreateDob(): DisplayObject {
        // Placeholder art: one brown shape.
        val quad = Quad()
        quad.setSize(24f, 16f)
        quad.setColor(0x6b4226)
        return quad
    }

    override fun doAttach() {
        super.doAttach()
        horse = dob
        next()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        horse = null
    }

    private fun next() {
        val horse = horse ?: return
        val enabled = animations.filter { it.enabled }
        if (enabled.isEmpty()) {
            horse.isVisible = false
            return
        }
        index = (index + 1) % enabled.size
        val animation = enabled[index]
        horse.x = animation.x * vectorScale
        horse.y = animation.y * vectorScale
        horse.scaleX = if (animation.mirrored) -1f else 1f
        waitMs = animation.delay * 1000f
    }

    private fun step(deltaMs: Long) {
        val horse = horse ?: return
        if (!isPlay || index == -1) return
        if (waitMs > 0f) {
            waitMs -= deltaMs
            return
        }
        horse.x += horse.scaleX * speed * vectorScale * deltaMs / 1000f
        if (horse.x < 0f || horse.x > view.width) next()
    }
}
