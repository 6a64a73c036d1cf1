package yo.lib.mp.gl.landscape.core

import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import settings.AppSettings
import kotlin.math.abs

/**
 * Lets touches reach the landscape's parts while the host is on stage, and reports a drag that
 * runs up or down on the landscape as its vertical swipe, with the touch's start point in
 * Landscape.touchPoint, and a drag that runs sideways as the time swipe: [onGestureStart] when it
 * passes the touch slop, then the landscape's moment follows the drag at 24 hours per landscape
 * width (rightwards is later; a time before now goes live), [onGestureEnd] when the touch ends.
 * Two taps (touches that end without a swipe) within DOUBLE_TAP_MS of each
 * other and near each other are reported as the host's double tap.
 */
class TouchController(private val host: LandscapeHost) {
    private var swiping = false
    private var sideways = false
    private var swipeStartLocalMs = 0L

    val onGestureStart = Signal<Any?>()
    val onGestureEnd = Signal<Any?>()
    private var lastTapMs = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f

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
            sideways = false
            landscape.touchPoint = Point2(e.x, e.y)
        } else if (e.isMove()) {
            val start = landscape.touchPoint ?: return
            if (sideways) {
                moveTime(e.x - start.x)
                return
            }
            if (!swiping) {
                val dx = abs(e.x - start.x)
                if (dx >= AppSettings.dragThreshold() && dx > abs(e.y - start.y)) {
                    sideways = true
                    swipeStartLocalMs = host.context.moment.getLocalTimeMs()
                    onGestureStart.dispatch(null)
                    return
                }
                // The drag becomes a vertical swipe once it has gone past the touch slop, more up
                // or down than sideways.
                val dy = abs(e.y - start.y)
                if (dy < AppSettings.dragThreshold() || dy <= abs(e.x - start.x)) return
                swiping = true
                landscape.onVerticalSwipeStart.dispatch(null)
            }
            landscape.onVerticalSwipe.dispatch(e)
        } else if (e.isUp()) {
            val wasSwipe = swiping
            release()
            // A swipe between two taps breaks the pair.
            if (wasSwipe) lastTapMs = 0L else onTap(e.x, e.y)
        }
    }

    private fun moveTime(dx: Float) {
        val moment = host.context.moment
        val localMs = swipeStartLocalMs + (DAY_MS * (dx / host.width)).toLong()
        if (localMs > TimeUtils.localNow(moment.getTimeZone())) {
            moment.setLocalTimeMs(localMs)
        } else {
            moment.goLive()
        }
    }

    private fun onTap(x: Float, y: Float) {
        val now = TimeUtils.currentTimeMillis()
        val near = abs(x - lastTapX) < AppSettings.dragThreshold() * 4 && abs(y - lastTapY) < AppSettings.dragThreshold() * 4
        if (lastTapMs != 0L && now - lastTapMs <= DOUBLE_TAP_MS && near) {
            // The pair is used up, so a third tap starts a new pair.
            lastTapMs = 0L
            host.onDoubleTap.dispatch(Event("doubleTap"))
            return
        }
        lastTapMs = now
        lastTapX = x
        lastTapY = y
    }

    private fun release() {
        val landscape = host.landscape
        landscape.touchPoint = null
        if (sideways) {
            sideways = false
            onGestureEnd.dispatch(null)
        }
        if (swiping) {
            swiping = false
            landscape.onVerticalSwipeEnd.dispatch(null)
        }
    }

    companion object {
        private const val DOUBLE_TAP_MS = 300L
        private const val DAY_MS = 86400000f
    }
}
