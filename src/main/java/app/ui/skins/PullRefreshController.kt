/*
 * Drives a pull-to-refresh indicator from the landscape's vertical swipe signals. Moving the
 * finger sets a pixel offset and a dp distance. The distance sets the indicator's alpha, icon
 * alpha and rotation, and the offset moves it below its target position, either at once or through
 * a 400 ms y tween. Releasing past 60 dp posts a weather refresh to a background thread. While a
 * tween runs, a ticker listener re-derives alpha and rotation from the indicator's real y until
 * the animation ends.
 */
package app.ui.skins

import app.animation2.Animator
import app.animation2.AnimatorListenerAdapter
import app.animation2.ObjectAnimator
import app.core.Logger
import app.core.TimeUtils
import settings.AppSettings
import app.hud2.LandscapeScreen
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.InputEvent
import app.animation.ObjectProperties
import rs.lib.mp.event.Event2
import app.util.FadeMath
import kotlin.math.max

open class PullRefreshController(private val screen: LandscapeScreen) {

    private val swipeStartListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Logger.debug(TAG, "onVerticalSwipeStart()")
        }
    }

    private val swipeEndListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Logger.debug(TAG, "onVerticalSwipeEnd()")
            // Resetting the offset sends the indicator back to targetY. swipeDistance keeps its
            // last value and decides whether a refresh is triggered.
            swipeOffset = 0f
            updateIndicatorPosition()
            if (swipeDistance > PULL_REFRESH_THRESHOLD_DP) {
                triggerRefresh()
            }
        }
    }

    private val swipeMoveListener: EventListener<InputEvent> = object : EventListener<InputEvent> {
        override fun onEvent(event: InputEvent) {
            val landscape = landscape
            val startPoint =
                checkNotNull(landscape.touchPoint)
            // Pulling upward clamps to 0. With density 2, a 100 px pull gives 50 dp (no refresh)
            // and 130 px gives 65 dp, which is past the 60 dp threshold.
            val offset = max(0f, event.y - startPoint.y)
            swipeDistance = offset / AppSettings.density
            applyPullProgress(swipeDistance)
            swipeOffset = offset
            updateIndicatorPosition()
        }
    }

    /**
     * These swipe listeners are added at construction and removed only in detach.
     */
    init {
        val landscape = landscape
        landscape.onVerticalSwipeStart.addListener(swipeStartListener)
        landscape.onVerticalSwipe.addListener(swipeMoveListener)
        landscape.onVerticalSwipeEnd.addListener(swipeEndListener)
    }

    private var indicator: RefreshIndicator? = null
    private var tween: ObjectAnimator? = null

    // Keeps fade and rotation in sync while the indicator slides back
    private val positionListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val current = checkNotNull(indicator)
            if (current.getY().isNaN()) return
            // Uses the same 5 to 60 dp scale as a live swipe, measured from the indicator's
            // current y down to targetY.
            val distance = max(0f, current.getY() - targetY) / AppSettings.density
            applyPullProgress(distance)
        }
    }

    private val animationEndListener: Animator.AnimatorListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // The tick listener is added on every tweened move and is removed here when the tween
            // ends.
            val eventSignal = screen.landscapeHost.context.ticker.onTick
            eventSignal.removeListener(positionListener)
        }
    }

    private var lastY = Float.NaN
    private var lastX = Float.NaN
    private var targetX = Float.NaN
    private var targetY = Float.NaN
    private var swipeOffset = Float.NaN
    private var swipeDistance = Float.NaN

    private val landscape get() = screen.landscape

    fun getOrCreateIndicator(): UiControl {
        // Each controller holds a single indicator, and init runs only when it is created.
        val indicator = this.indicator ?: RefreshIndicator().also {
            this.indicator = it
            it.init()
        }
        return indicator
    }

    fun setTargetPosition(x: Float, y: Float) {
        // An unchanged target skips the position update.
        if (targetX == x && targetY == y) return
        targetX = x
        targetY = y
        updateIndicatorPosition()
    }

    private fun updateIndicatorPosition() {
        val indicator = this.indicator ?: return
        val x = targetX
        val y = targetY + swipeOffset
        if (lastX == x && lastY == y) return
        lastX = x
        lastY = y

        val landscape = landscape
        // The tween is used only when the landscape has no pending tasks and the indicator is
        // visible. Otherwise the indicator jumps straight to the position.
        if (!landscape.hasPendingTasks() && indicator.getAlpha() != 0f) {
            var tween = this.tween
            if (tween == null) {
                tween = ObjectProperties.yProperty(indicator)
                this.tween = tween
                tween.setDuration(400L)
                tween.addListener(animationEndListener)
            }
            // A single animator is reused for every move. If it is already running, it is
            // cancelled and restarted toward the new y.
            tween.setFloatValues(y)
            if (tween.isRunning()) tween.cancel()
            tween.start()
            val eventSignal = screen.landscapeHost.context.ticker.onTick
            eventSignal.addListener(positionListener)
        } else {
            indicator.setX(lastX)
            indicator.setY(lastY)
        }
    }

    private fun triggerRefresh() {
        TimeUtils.getBackgroundThread().post {
            val screen = screen
            // If a weather task is already in progress, the pull does nothing.
            if (screen.window.glModel.location.weather.weatherTask != null) return@post
            HashMap<String, String>().put("name", "pull_update_weather")
            screen.window.refreshWeather()
        }
    }

    fun detach() {
        val landscape = landscape
        landscape.onVerticalSwipeStart.removeListener(swipeStartListener)
        landscape.onVerticalSwipe.removeListener(swipeMoveListener)
        landscape.onVerticalSwipeEnd.removeListener(swipeEndListener)
        val tween = tween
        if (tween != null) {
            // Listeners are cleared before cancel so that animationEndListener is not reached,
            // which is why the tick listener is removed here directly.
            tween.clearListeners()
            tween.cancel()
            this.tween = null
            val eventSignal = screen.landscapeHost.context.ticker.onTick
            if (eventSignal.hasListener(positionListener)) eventSignal.removeListener(positionListener)
        }
    }

    protected fun applyPullProgress(distance: Float) {
        // Distance is in dp. The indicator's alpha follows the 5 to 60 dp range mapped onto 0 to 1
        // by FadeMath.map.
        val progress = FadeMath.map(distance, 5f, PULL_REFRESH_THRESHOLD_DP, 0f, 1f)
        val circle = indicator ?: return
        circle.setAlpha(progress)
        // Below the threshold the icon alpha reaches at most 0.7, and it jumps to 1 once past it.
        // The result is then scaled by the UI manager's "alpha".
        val baseAlpha = if (distance > PULL_REFRESH_THRESHOLD_DP) 1f else FadeMath.map(distance, 5f, PULL_REFRESH_THRESHOLD_DP, 0f, 0.7f)
        val parentAlpha = circle.requireStage().uiManager.getAlpha("alpha")
        circle.icon.alpha = baseAlpha * parentAlpha
        // Each 60 dp gives half a turn: 30 dp rotates by PI/2 radians and 60 dp by PI.
        circle.setRotation((distance * Math.PI / PULL_REFRESH_THRESHOLD_DP).toFloat())
    }

    companion object {
        /**
         * The threshold is in dp and is compared with the pull distance divided by density.
         */
        private const val PULL_REFRESH_THRESHOLD_DP = 60f
        private const val TAG = "PullRefresh"
    }
}
