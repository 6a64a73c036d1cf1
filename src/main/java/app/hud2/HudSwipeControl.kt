/*
 * Turns vertical swipes over the HUD into a progress value and a shown or hidden state for a
 * LandscapeScreen. A SwipeController tracks the gesture. Three listeners registered in init handle
 * its events. Position changes go to applyProgress. Swipe end goes to screen.onHudSwipe and then
 * swipeEnded. Animation finish triggers a layout update, saved HUD options and animationEnded. The
 * controller only receives input after setSwipeAttached(true), and doDispose removes the listeners
 * and detaches it.
 */
package app.hud2

import app.core.ThreadUtils as AppThreads
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.SwipeController
import rs.lib.mp.gl.ui.SwipeGesture
import rs.lib.mp.gl.ui.UiControl
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor

class HudSwipeControl(private val screen: LandscapeScreen) : UiControl() {
    /**
     * Set when a swipe ends and cleared when the following animation finishes; exposed through
     * isSwiping.
     */
    private var swiping: Boolean = false
    /**
     * Guards animateHudVisibility so a second call is ignored until the running animation
     * finishes.
     */
    private var animating: Boolean = false
    lateinit var swipeController: SwipeController
        private set
    @JvmField
    var swipeEnded = Signal<Any>(false)
    @JvmField
    var animationEnded = Signal<Any>(false)

    private val swipeEndListener = object: EventListener<SwipeGesture> {
        override fun onEvent(event: SwipeGesture) {
            swiping = true
            // Progress comes from the control's own y, which applyProgress keeps in step with the
            // controller position.
            val progress = computeProgress(y)
            var swipeTop = isSwipeAtTop
            // When the gesture reports isEnabled, the top flag passed to the screen is the
            // opposite of the current index state; otherwise it is the current state.
            if (event.isEnabled) {
                swipeTop = !isSwipeAtTop
            }
            screen.onHudSwipe(progress, swipeTop)
            swipeEnded.dispatch(null)
        }
    }

    private val swipeProgressListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val progress = swipeController.position
            applyProgress(progress)
        }
    }

    private val animationEndListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // we get called when open or close animation ends
            screen.updateLayout()
            // Index 0 is the top position, which this control treats as the HUD being shown.
            val visible = swipeController.index == 0
            // Option writes run on the background thread, so the control may be disposed by then;
            // the check skips the writes in that case.
            AppThreads.getBackgroundThread().post {
                if (this@HudSwipeControl.isDisposed) {
                    return@post
                }
                // Only a real change is saved and sets the swiped-down or swiped-up flag.
                if (UiOptions.hud.isVisible != visible) {
                    UiOptions.hud.isVisible = visible
                    if (visible) {
                        GeneralOptions.wasHudSwipedDown = true
                    } else {
                        GeneralOptions.wasHudSwipedUp = true
                        if (screen.window.orientation == 1) {
                            if (!GeneralOptions.isTutorialSwipeDownComplete) {
                                screen.window.guideController.show()
                            }
                        }
                    }
                }
                return@post
            }
            // These run right away on the calling thread and do not wait for the posted option
            // writes.
            swiping = false
            animationEnded.dispatch(null)
        }
    }

    private var progress = 0f
    private var swipeAttached = false

    init {
        isInteractive = true
        // The settings below give the swipe a 400-unit travel with no offsets and no inertia;
        // setSwipeHeight can change the distance later.
        swipeController = SwipeController()
        swipeController.direction = 1
        swipeController.onSwipeEnd.addListener(swipeEndListener)
        swipeController.onPositionChange.addListener(swipeProgressListener)
        swipeController.onAnimationFinish.addListener(animationEndListener)
        swipeController.snapMode = 1
        swipeController.closeSnapMode = 2
        swipeController.distance = 400f
        swipeController.startOffset = 0f
        swipeController.endOffset = 0f
        swipeController.isInertiaEnabled = false
    }

    val isSwipeAtTop: Boolean
        get() = swipeController.index == 0

    val isSwiping: Boolean
        get() = swiping

    fun getSwipeHeight(): Float = swipeController.distance
    /**
     * Skips the controller update when the height is unchanged.
     */
    fun setSwipeHeight(v: Float) {
        if (swipeController.distance == v) {
            return
        }
        swipeController.distance = v
        swipeController.update()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // Only points above the swipe height, in local coordinates, count as hits, so touches
        // lower down fall through.
        return super.hitTest(x, y) && y < getSwipeHeight()
    }

    fun openSwipe() = swipeController.snapTo(0)

    /**
     * Turns the HUD's swipe on or off (off while a game holds the screen).
     */
    fun setEnabled(value: Boolean) {
        swipeController.enabled = value
    }

    /**
     * Gives 1 at zero offset and 0 at a full swipe up. With distance 400, y -100 gives 1 - 0.25 =
     * 0.75, y -500 clamps to 0, and y 50 clamps to 1.
     */
    private fun computeProgress(y: Float): Float {
        return 1 - kotlin.math.min(1f, kotlin.math.max(0f, -y / swipeController.distance))
    }

    private fun applyProgress(value: Float) {
        // y is floored for whole-unit placement, while progress uses the unrounded value.
        y = floor(value)
        progress = computeProgress(value)
        screen.setHudProgress(progress)
    }

    fun animateHudVisibility(toShow: Boolean) {
        val height = requireStage().uiManager.scale
        if (this.animating) return
        this.animating = true
        // This once-listener fires on the next animation finish, clears the guard and applies the
        // final visibility.
        swipeController.onAnimationFinish.addOnceListener(object: EventListener<Any?> {
            override fun onEvent(event: Any?) {
                animating = false
                this@HudSwipeControl.setVisible(toShow)
            }
        })
        // Showing makes the control visible first so the snap back to the current index can be
        // seen. Hiding scrolls to -340 times the UI manager scale and leaves the control visible
        // until the animation ends.
        if (toShow) {
            this.setVisible(true)
            swipeController.snapTo(swipeController.index)
        }
        else {
            swipeController.scrollTo(-height * 340f)
        }
    }

    fun setSwipeAttached(value: Boolean) {
        // Repeated calls with the same value do nothing, so attach and detach stay paired.
        if (swipeAttached == value) return
        swipeAttached = value
        if (value) {
            swipeController.attach(this)
        } else {
            swipeController.detach()
        }
    }

    override fun doDispose() {
        swipeController.onSwipeEnd.removeListener(swipeEndListener)
        swipeController.onPositionChange.removeListener(swipeProgressListener)
        swipeController.onAnimationFinish.removeListener(animationEndListener)
        // Detaches gesture input on disposal; this does nothing if the swipe was never attached.
        setSwipeAttached(false)
        super.doDispose()
    }
}
