package app.hud

import app.core.TimeUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.sqrt

/**
 * The HUD's pinch over the landscape: two fingers zoom and pan the landscape's view (its transform
 * for the stage's orientation). onTransformingChange is dispatched when a pinch starts and when it
 * ends; at the end the transform is kept in the landscape's info for that orientation.
 * initialTransform is the view's transform before the first pinch, null until there was one.
 */
class LandscapeGestureController(private val host: LandscapeHost) {
    val onTransformingChange = Signal<Any?>()

    var initialTransform: LandscapeTransform? = null
        private set

    private var transforming = false
    private var startDistance = 0f
    private val startMid = Point2()
    private val startTransform = LandscapeTransform()
    private val shownTransform = LandscapeTransform()

    private val motionListener = EventListener<InputEvent> { e -> onMotion(e) }

    fun isTransforming(): Boolean = transforming

    fun start() {
        host.onMotion.addListener(motionListener)
    }

    fun dispose() {
        host.onMotion.removeListener(motionListener)
        if (transforming) end()
    }

    /**
     * Eases the landscape's view to the transform, speed of the way per ms.
     */
    fun applyTransform(transform: LandscapeTransform, speed: Float) {
        host.landscape.getLandscapeView().animateTransform(transform, speed)
    }

    private fun onMotion(e: InputEvent) {
        val pinch = e.getPointerCount() >= 2 && !e.isUp()
        if (!pinch) {
            if (transforming) end()
            return
        }
        val distance = distance(e)
        val midX = (e.getPointerX(0) + e.getPointerX(1)) / 2f
        val midY = (e.getPointerY(0) + e.getPointerY(1)) / 2f
        if (!transforming) {
            if (distance == 0f) return
            begin(distance, midX, midY)
            return
        }
        // The scale follows the fingers' spread, the pan the move of their middle point.
        shownTransform.scale = startTransform.scale * distance / startDistance
        shownTransform.pan.x = startTransform.pan.x + midX - startMid.x
        shownTransform.pan.y = startTransform.pan.y + midY - startMid.y
        host.landscape.getLandscapeView().setTransform(shownTransform)
        e.consumed = true
    }

    private fun begin(distance: Float, midX: Float, midY: Float) {
        val current = host.landscape.getLandscapeView().getTransform() ?: LandscapeTransform()
        startTransform.assign(current)
        shownTransform.assign(current)
        if (initialTransform == null) initialTransform = LandscapeTransform(current)
        startDistance = distance
        startMid.x = midX
        startMid.y = midY
        transforming = true
        onTransformingChange.dispatch(null)
    }

    private fun end() {
        transforming = false
        val info = host.landscape.getInfo()
        val stage = host.stage
        if (info != null && stage != null) {
            val orientation = stage.orientation
            val transform = LandscapeTransform(shownTransform)
            val mainInfo = info.mainInfo
            TimeUtils.getBackgroundThread().execute {
                mainInfo.getOrientationInfo(orientation).transform = transform
                mainInfo.invalidateAll()
                mainInfo.apply()
            }
        }
        onTransformingChange.dispatch(null)
    }

    private fun distance(e: InputEvent): Float {
        val dx = e.getPointerX(1) - e.getPointerX(0)
        val dy = e.getPointerY(1) - e.getPointerY(0)
        return sqrt(dx * dx + dy * dy)
    }
}
