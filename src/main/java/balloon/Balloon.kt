package balloon

import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A hot-air balloon of a BalloonLandscapePart: it drifts with the wind when wind driven, climbs
 * at vy (px a second, negative is up) while rising, otherwise sinks slowly to the bottom of the
 * part's rect when it can land, and exits once it has left the rect.
 */
class Balloon(private val host: BalloonLandscapePart, content: DisplayObjectContainer) : Actor(content) {
    @JvmField
    var isWindDriven = false

    @JvmField
    var canLand = false

    @JvmField
    var isRising = false

    /**
     * The scale the balloon is drawn at: its own scale times its depth's.
     */
    val dobScale: Float
        get() = scale * zScale

    private val tickListener = EventListener<Event2> { step(host.context.ticker.deltaMs) }

    override fun doStageAdded() {
        super.doStageAdded()
        host.context.ticker.onTick.add(tickListener)
    }

    override fun doStageRemoved() {
        host.context.ticker.onTick.remove(tickListener)
        super.doStageRemoved()
    }

    private fun step(deltaMs: Long) {
        if (!host.isPlay || isDisposed) return
        val dt = deltaMs / 1000f
        val r = host.getBalloonRect()
        if (isWindDriven) vx = host.context.getWindSpeed() * WIND_PX_PER_MPS * host.vectorScale
        screenX += vx * dt
        val bottom = r.getY() + r.getHeight()
        if (isRising) {
            screenY += vy * dt
        } else if (canLand && screenY < bottom) {
            screenY = minOf(bottom, screenY + LANDING_PX_PER_S * host.vectorScale * dt)
        }
        val w = width * dobScale
        val h = height * dobScale
        if (screenX < r.getX() - w || screenX > r.getX() + r.getWidth() + w || screenY + h < r.getY()) {
            exited()
        }
    }

    companion object {
        private const val WIND_PX_PER_MPS = 3f
        private const val LANDING_PX_PER_S = 2f
    }
}
