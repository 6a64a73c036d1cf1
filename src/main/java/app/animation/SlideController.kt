package app.animation

import app.core.TimeUtils
import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.DisplayObject

/**
 * Slides a display object in from the bottom edge of its container (mode 1: it shows) or out past
 * that edge (mode 2: it hides at the end and gets its place back), fading it on the way. The event
 * is dispatched when a slide ends.
 */
class SlideController(private val target: DisplayObject) {
    private var mode = 1
    private var container: ValidatedBox? = null
    private val event = Signal<Any>()
    private val timer = IdleTimer(16)
    private var startMs = 0L
    private var baseY = 0f
    private var distance = 0f

    var isFinished = true
        private set

    private val tickListener = EventListener<Event> { update() }

    fun getEvent(): Signal<Any> = event

    fun attach(container: ValidatedBox) {
        this.container = container
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun play() {
        if (!isFinished) {
            timer.stop()
            timer.onTick.remove(tickListener)
            target.y = baseY
        }
        baseY = target.y
        val bottom = container?.height ?: 0f
        distance = if (bottom > baseY) bottom - baseY else 0f
        isFinished = false
        startMs = TimeUtils.currentTimeMillis()
        if (mode == 1) target.isVisible = true
        apply(0f)
        timer.onTick.add(tickListener)
        timer.start()
    }

    /**
     * Stops a running slide where it is; no event is dispatched.
     */
    fun cancel() {
        if (isFinished) return
        timer.stop()
        timer.onTick.remove(tickListener)
        isFinished = true
    }

    private fun update() {
        val phase = (TimeUtils.currentTimeMillis() - startMs).toFloat() / DURATION
        if (phase >= 1f) {
            finish()
            event.dispatch(this)
            return
        }
        apply(phase)
    }

    /**
     * Phase 0 is the slide's start and 1 its end; the shown part runs from 0 (out) to 1 (in).
     */
    private fun apply(phase: Float) {
        val shown = if (mode == 1) phase else 1f - phase
        target.y = baseY + distance * (1f - shown)
        target.alpha = shown
    }

    private fun finish() {
        timer.stop()
        timer.onTick.remove(tickListener)
        isFinished = true
        target.y = baseY
        target.alpha = if (mode == 1) 1f else 0f
        if (mode == 2) target.isVisible = false
    }

    companion object {
        private const val DURATION = 300f
    }
}
