package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import settings.AppSettings
import kotlin.math.abs

/**
 * Lets touches reach the landscape's parts while the host is on stage, and reports a drag that
 * runs up or down on the landscape as its vertical swipe, with the touch's start point in
 * Landscape.touchPoint.
 */
class TouchController(private val host: LandscapeHost) {
    private var swiping = false

    private val motionListener = EventListener<InputEvent> { e -> onMotion(e) }

    fun start() {
        host.isInteractive = true
        host.onMotion.addListener(motionListener)
    }

    fun stop() {
        host.onMotion.removeListener(motionListener)
        host.isInteractive = false
        release()
    }

    private fun onMotion(e: InputEvent) {
        val landscape = host.landscape
        if (e.isStart()) {
            swiping = false
            landscape.touchPoint = Point2(e.x, e.y)
        } else if (e.isMove()) {
            val start = landscape.touchPoint ?: return
            if (!swiping) {
                // The drag becomes a vertical swipe once it has gone past the touch slop, more up
                // or down than sideways.
                val dy = abs(e.y - start.y)
                if (dy < AppSettings.dragThreshold() || dy <= abs(e.x - start.x)) return
                swiping = true
                landscape.onVerticalSwipeStart.dispatch(null)
            }
            landscape.onVerticalSwipe.dispatch(e)
        } else if (e.isUp()) {
            release()
        }
    }

    private fun release() {
        val landscape = host.landscape
        landscape.touchPoint = null
        if (swiping) {
            swiping = false
            landscape.onVerticalSwipeEnd.dispatch(null)
        }
    }
}
