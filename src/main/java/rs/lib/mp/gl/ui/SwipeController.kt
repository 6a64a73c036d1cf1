package rs.lib.mp.gl.ui

import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.InertiaScroller
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns the touch drags on a display object into swipes along one axis (direction 0 is
 * horizontal, 1 is vertical) over a row of pages, or snap points.
 *
 * Page i rests at position startOffset - i * step (the last page also adds endOffset); step is the
 * cell width, else the viewport width plus the page gap, and for a vertical swipe the distance.
 * scrollX is -position. With a snap mode, a released swipe that went past a fifth of a page moves
 * one page (pageCellCount cells) that way, a shorter one snaps back; snap mode 2 moves on any
 * swipe. closeSnapMode is the mode used for swipes towards the last page.
 */
class SwipeController {
    @JvmField
    val onSwipeStart = Signal<Any>()
    @JvmField
    val onSwipeEnd = Signal<SwipeGesture>()
    @JvmField
    val onPositionChange = Signal<Any>()
    @JvmField
    val onAnimationFinish = Signal<Any>()
    @JvmField
    val onScrollX = Signal<Any>()
    @JvmField
    val indexChange = Signal<Any>()

    var direction = 0
    var snapMode = 0
    var closeSnapMode = 0
    var enabled = true
    var isInertiaEnabled = false
    var isClamped = false
    var distance = 0f
    var startOffset = 0f
    var endOffset = 0f
    var viewportWidth = 0f
    var pageGap = 0f
    var pageCellCount = 1

    private var pageCount = 2
    private var cellWidth = 0f
    private var sideMargin = 0f

    var index = 0
        set(value) {
            if (field == value) return
            field = value
            indexChange.dispatch(null)
        }

    var position = 0f
        private set

    /**
     * How far the position stands from the current page's rest position; setting it moves there
     * at once.
     */
    var progress: Float
        get() = position - pagePosition(index)
        set(value) {
            stopAnimation()
            applyPosition(pagePosition(index) + value)
        }

    /**
     * STATE_IDLE, STATE_SWIPING while a drag moves the position, STATE_ANIMATING while it glides
     * to a page.
     */
    val state: Int
        get() = when {
            swiping -> STATE_SWIPING
            animationTimer.isRunning() -> STATE_ANIMATING
            else -> STATE_IDLE
        }

    /**
     * Where the scrolled content stands: its x, which follows the finger.
     */
    var scrollX: Float
        get() = position
        set(value) {
            stopAnimation()
            applyPosition(value)
        }

    private var target: DisplayObject? = null
    private var pressed = false
    private var swiping = false
    private var pressCoordinate = 0f
    private var pressPosition = 0f
    private var pressIndex = 0

    private val inertiaScroller = InertiaScroller()
    private val animationTimer = IdleTimer(16)
    private var animationFrom = 0f
    private var animationTo = 0f
    private var animationTicks = 0

    private val motionListener = EventListener<RsMotionEvent> { onMotion(it) }

    init {
        animationTimer.onTick.add(::onAnimationTick)
        inertiaScroller.getInertiaEvents().add { e -> applyPosition(position + e.getStep()) }
    }

    fun setPageCount(count: Int) {
        pageCount = count
    }

    fun setCellWidth(width: Float) {
        cellWidth = width
    }

    /**
     * How far a clamped swipe may be pulled past either end.
     */
    fun setSideMargin(margin: Int) {
        sideMargin = margin.toFloat()
    }

    fun attach(target: DisplayObject) {
        detach()
        this.target = target
        target.onMotion.add(motionListener)
        inertiaScroller.onAttach()
    }

    fun detach() {
        val target = target ?: return
        target.onMotion.remove(motionListener)
        this.target = null
        pressed = false
        swiping = false
        inertiaScroller.onDetach()
    }

    fun dispose() {
        detach()
        stopAnimation()
        animationTimer.onTick.remove(::onAnimationTick)
        inertiaScroller.dispose()
    }

    /**
     * Re-applies the resting position of the current page, as after a change of distance or sizes.
     */
    fun update() {
        if (!swiping && !animationTimer.isRunning()) applyPosition(pagePosition(index))
    }

    /**
     * Animates to page i and selects it.
     */
    fun snapTo(i: Int) {
        index = clampIndex(i)
        animateTo(pagePosition(index))
    }

    fun scrollToIndex(i: Int) = snapTo(i)

    fun snapToNearest() = snapTo(nearestIndex())

    /**
     * Animates to a position that needs not be a page's.
     */
    fun scrollTo(position: Float) = animateTo(position)

    /**
     * Where cell i lies from the viewport: 0 when it shows whole, -1 when it is past the viewport's
     * far end, and when before the near end how far before, in viewports (down to -1).
     */
    fun getPageFraction(i: Float): Float {
        val cellStart = i * step() - startOffset
        val viewStart = -scrollX
        if (cellStart < viewStart) {
            return -min(1f, (viewStart - cellStart) / max(1f, viewportWidth))
        }
        if (cellStart + step() > viewStart + viewportWidth) return -1f
        return 0f
    }

    private fun onMotion(e: RsMotionEvent) {
        if (!enabled) return
        val coordinate = if (direction == 1) e.y else e.x
        when {
            e.isStart() -> {
                if (pressed) return
                pressed = true
                swiping = false
                pressCoordinate = coordinate
                pressPosition = position
                pressIndex = index
                stopAnimation()
                inertiaScroller.stopInertia()
                inertiaScroller.setOrientation(direction)
                inertiaScroller.onPress(e)
            }
            e.isMove() -> {
                if (!pressed) return
                val delta = coordinate - pressCoordinate
                if (!swiping && abs(delta) > TOUCH_SLOP) {
                    swiping = true
                    onSwipeStart.dispatch(null)
                }
                if (swiping) {
                    inertiaScroller.onMove(e)
                    applyPosition(pressPosition + delta)
                    e.consumed = true
                }
            }
            e.isUp() -> {
                if (!pressed) return
                pressed = false
                if (!swiping) return
                swiping = false
                e.consumed = true
                release()
            }
        }
    }

    private fun release() {
        val mode = if (position < pressPosition) closeSnapMode.takeIf { it != 0 } ?: snapMode else snapMode
        if (mode == 0) {
            index = nearestIndex()
            onSwipeEnd.dispatch(SwipeGesture().also { it.isEnabled = index != pressIndex })
            if (isInertiaEnabled) inertiaScroller.release()
            return
        }
        val moved = position - pressPosition
        val threshold = if (mode == 2) 0f else step() * pageCellCount * SWIPE_THRESHOLD
        var next = pressIndex
        if (abs(moved) > threshold && moved != 0f) {
            next += if (moved < 0) pageCellCount else -pageCellCount
        }
        next = clampIndex(next)
        onSwipeEnd.dispatch(SwipeGesture().also { it.isEnabled = next != pressIndex })
        snapTo(next)
    }

    private fun step(): Float {
        if (direction == 1) return distance
        return if (cellWidth > 0f) cellWidth else viewportWidth + pageGap
    }

    private fun lastIndex(): Int {
        return if (direction == 1) max(0, pageCount - 1) else max(0, pageCount - pageCellCount)
    }

    private fun clampIndex(i: Int): Int = max(0, min(lastIndex(), i))

    private fun pagePosition(i: Int): Float {
        val p = startOffset - i * step()
        return if (i == lastIndex() && i > 0) p + endOffset else p
    }

    private fun nearestIndex(): Int {
        val step = step()
        if (step <= 0f) return index
        return clampIndex(((startOffset - position) / step).roundToInt())
    }

    private fun applyPosition(value: Float) {
        var p = value
        if (isClamped) {
            p = min(pagePosition(0) + sideMargin, max(pagePosition(lastIndex()) - sideMargin, p))
        }
        if (p == position) return
        position = p
        onPositionChange.dispatch(null)
        onScrollX.dispatch(null)
    }

    private fun animateTo(value: Float) {
        stopAnimation()
        animationFrom = position
        animationTo = value
        animationTicks = 0
        animationTimer.start()
    }

    private fun stopAnimation() {
        animationTimer.stop()
    }

    private fun onAnimationTick(e: Event) {
        // The timer ticks every 16 ms.
        animationTicks++
        val t = min(1f, animationTicks * 16f / ANIMATION_DURATION)
        // Eases out: fast at first, slowing into the rest position.
        val eased = 1 - (1 - t) * (1 - t)
        applyPosition(animationFrom + (animationTo - animationFrom) * eased)
        if (t >= 1f) {
            stopAnimation()
            onAnimationFinish.dispatch(null)
        }
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_SWIPING = 1
        const val STATE_ANIMATING = 2
        private const val TOUCH_SLOP = 10f
        private const val SWIPE_THRESHOLD = 0.2f
        private const val ANIMATION_DURATION = 250f
    }
}
