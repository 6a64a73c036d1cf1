/*
 * Runs a two-step HUD swipe tutorial: a finger image either demonstrates dragging the weather HUD
 * upwards or points at the temperature indicator to reopen it, with a description label and a
 * close button. start() grabs the HUD parts, builds the overlay, picks the starting phase and
 * subscribes to the HUD's swipeEnded and animationEnded, the inspector folder, HUD layout and the
 * ticker. The phase flips each time the HUD finishes animating to the other state. The tutorial
 * ends once the flow returns to its starting phase, or on close or stop(). finish() detaches
 * everything and always dispatches onFinished.
 */
package app.guides

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import app.core.AnalyticsFacade
import app.core.ThreadUtils
import app.core.CrashReporter
import app.debug2.Localizer
import app.format.LandscapeContentFragment
import app.hud2.HudSwipeControl
import settings.AppSettings
import app.time.Ticker
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.timeBar.TimeBar

class TutorialHudSwipeController(private val window: LandscapeContentFragment) {

    /**
     * Only read by start() and the HUD-opened branch of hudExpandListener, so calling it after
     * start() cannot change the already chosen starting phase.
     */
    fun setPreferredMode(mode: Int) {
        if (preferredMode == mode) return
        preferredMode = mode
    }

    private var finished: Boolean = false
    private var started: Boolean = false
    /**
     * Current Phase value; previousPhase holds the phase chosen by start() and is never changed
     * afterwards, so reaching that phase again means the round trip is complete.
     */
    private var phase: Int = 0
    private var previousPhase: Int = 0
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: Button2
    private lateinit var closeButton: Button2
    private var fingerScale: Float = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var inspector: Inspector
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: TimeBar
    private lateinit var ticker: Ticker
    private lateinit var hud: HudSwipeControl

    private var fingerX: Float = 0f
    private var fingerStartY: Float = 0f
    private var fingerEndY: Float = 0f
    private var startTime: Long = 0L
    private val interpolator: Interpolator = AccelerateInterpolator()

    private var preferredMode : Int = DEFAULT_MODE
    /**
     * Remaining close-button delay in units of ticker.time, or -1 when no countdown is running.
     */
    private var countdownEnd = -1L

    /**
     * Runs on hud.animationEnded and advances the tutorial according to where the HUD settled; an
     * animation that ends in the already expected state leaves the phase unchanged.
     */
    private val hudExpandListener = EventListener<Any?> {
        updateFingerVisibility()
        when {
            phase == Phase.SWIPE_DOWN -> {
                // HUD has left the top, so the user completed the upward drag; if the tutorial
                // started by asking to reopen the HUD, this closes the loop.
                if (!hud.isSwipeAtTop) {
                    if (previousPhase == Phase.HUD_CLOSED) {
                        trackSwipeDone()
                        return@EventListener
                    }
                    phase = Phase.HUD_CLOSED
                    val scale = window.landscapeView.stage.uiManager.scale
                    fingerImage.scaleX = fingerScale * scale
                    fingerImage.scaleY = fingerScale * scale
                    updateDescription()
                }
            }
            phase == Phase.HUD_CLOSED -> {
                // HUD is back at the top. It ends here when the tutorial began in SWIPE_DOWN or
                // alternate mode is preferred; otherwise it continues by demonstrating the upward
                // drag.
                if (hud.isSwipeAtTop) {
                    ThreadUtils.backgroundThread.post(SetSwipeDownCompleteAction)
                    if (previousPhase == Phase.SWIPE_DOWN
                        || preferredMode == alternateMode)
                    {
                        // if went back, track statistics and quit
                        trackSwipeDone()
                        return@EventListener
                    }
                    phase = Phase.SWIPE_DOWN
                    if (!closeButton.isVisible) {
                        // Starts the delay after which the ticker shows the close button, only
                        // when it is not already shown.
                        countdownEnd = 2000
                    }
                    updateFingerVisibility()
                    animateFinger()
                    updateDescription()
                }
            }
        }
        layout()
    }

    private val hudCollapseListener = EventListener<Any?> {
        inspectorFolder.skin.setPressed(false)
        updateFingerVisibility()
    }

    /**
     * Once the user taps the folder in the second step, the description label is removed, leaving
     * only the pulsing folder.
     */
    private val inspectorActionListener = EventListener<Any?> {
        if (phase == Phase.HUD_CLOSED && previousPhase == Phase.SWIPE_DOWN) {
            val label = descriptionLabel
            label.parent?.removeChild(label)
        }
    }

    private val closeButtonListener = EventListener<Event2?> {
        if (phase == Phase.SWIPE_DOWN) {
            // Clears the swipe offset that animateFinger keeps applying to the HUD, so it does not
            // stay partly dragged after the tutorial is gone.
            hud.swipeController.progress = 0f
        }
        ThreadUtils.backgroundThread.post(SetSwipeDownCancelledAction)
        finish()
    }

    /**
     * Runs the close-button countdown, then drives the current phase's animation on every tick.
     */
    private val tickerListener: EventListener<Event2> = EventListener {
        val dt = ticker.time
        if (countdownEnd != -1L) {
            countdownEnd -= dt
            if (countdownEnd < 0) {
                countdownEnd = -1L
                if (phase == Phase.SWIPE_DOWN) {
                    // Shown only if the countdown expires while still demonstrating the upward
                    // drag.
                    closeButton.isVisible = true
                }
            }
        }
        when {
            phase == Phase.SWIPE_DOWN -> animateFinger()
            phase == Phase.HUD_CLOSED -> {
                // Pulses the folder once per second: with f = (ms % 1000) / 1000, alpha = |f -
                // 0.5| * 1.6 + 0.2, so 1.0 at f = 0, 0.2 at f = 0.5, and back to 1.0.
                val value = Math.abs(((System.currentTimeMillis() % 1000).toFloat() / 1000).toFloat() - 0.5f) * 0.8f * 2 + 0.2f
                inspectorFolder.alpha = value
            }
        }
    }

    val onFinished: Signal<Any> = Signal()

    private val afterLayoutListener: EventListener<Event2?> = EventListener { layout() }

    /**
     * Places the finger and the overlay in the finger's parent coordinates; runs on start, HUD
     * layout and phase changes, and does nothing after finish().
     */
    private fun layout() {
        if (finished) {
            return
        }
        val landscapeView = window.landscapeView
        val hudView = landscapeView.getHud()
        val uiManager = landscapeView.stage.uiManager
        val scale = uiManager.scale
        val stageWidth = landscapeView.stage.width
        val stageHeight = landscapeView.stage.height
        val isPortrait = stageWidth < stageHeight
        // Swipe target is the inspector's center when the folder is open, else the time bar's
        // center when visible, else the indicator's center.
        if (phase == Phase.SWIPE_DOWN) {
            val swipeP = Point2()
            if (inspectorFolder.isOpen()) {
                val inspector = inspector
                swipeP.x = inspector.x + inspector.width / 2
                swipeP.y = inspector.y + inspector.height / 2
                inspector.requireParent().localToGlobal(swipeP, swipeP)
            } else {
                if (timeBar.isVisible) {
                    val timeBar = timeBar
                    swipeP.x = timeBar.x + timeBar.width / 2
                    swipeP.y = timeBar.y + timeBar.height / 2
                    timeBar.requireParent().localToGlobal(swipeP, swipeP)
                } else {
                    val indicator = indicator
                    swipeP.x = indicator.x + indicator.width / 2
                    swipeP.y = indicator.y + indicator.height / 2
                    indicator.requireParent().localToGlobal(swipeP, swipeP)
                }
            }
            val finger = fingerImage
            finger.requireParent().globalToLocal(swipeP, swipeP)
            // Restarts the cycle only when the horizontal target moves, so repeated layouts with
            // the same x do not jump the animation back to the tap stage.
            if (fingerX != swipeP.x) {
                fingerX = swipeP.x
                startTime = System.currentTimeMillis()
            }
            fingerStartY = swipeP.y
            // Ends the glide two finger heights above the parent's origin, so the finger travels
            // out of view at the top.
            fingerEndY = -2 * DisplayUtil.getHeightOf(finger).toFloat()
            animateFinger()
        } else if (phase == Phase.HUD_CLOSED) {
            val indicator = indicator
            indicator.validate()
            // Finger sits at the indicator's horizontal center, 2 * scale below its bottom edge.
            val globalP = Point2(indicator.x + indicator.width / 2.0f, indicator.y + indicator.height + 2 * scale)
            indicator.requireParent().localToGlobal(globalP, globalP)
            val finger = fingerImage
            finger.requireParent().globalToLocal(globalP, globalP)
            finger.x = globalP.x
            finger.y = globalP.y
        }
        val descriptionLabel = descriptionLabel
        // The label is applied, given its max width, invalidated and applied again so the width
        // read below already reflects the wrapped text; e.g. stage width 320 and scale 1 give
        // min(310, 300) = 300.
        descriptionLabel.apply()
        checkNotNull(descriptionLabel.getLabel()).setMaxWidth(Math.min(stageWidth - 10 * scale, 300 * scale))
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        val descriptionX = (stageWidth / 2 - descriptionLabel.width / 2).toInt()
        // Label starts below the HUD plus the swipe distance, or on landscape tablets 25 * scale
        // below the time bar, then moves down by 25 * scale while demonstrating the drag or 50 *
        // scale otherwise.
        var descriptionY = (hudView.hud.height + hud.swipeController.distance).toInt()
        if (AppSettings.DeviceType.isTablet && !isPortrait) {
            val hudController = hudView.timeBarController
            val view = hudController.view
            descriptionY = (view.y + view.height + 25 * scale).toInt()
        }
        val descriptionBottomMargin = (if (phase == Phase.SWIPE_DOWN) 25f else 50f) * scale
        descriptionY += descriptionBottomMargin.toInt()
        descriptionLabel.x = descriptionX.toFloat()
        descriptionLabel.y = descriptionY.toFloat()
        val closeButton = closeButton
        closeButton.apply()
        // Centers the close button on the label's top-right corner.
        val rightX = descriptionX.toFloat() + descriptionLabel.width - closeButton.width / 2
        val centerY = descriptionY.toFloat() - closeButton.height / 2
        closeButton.x = rightX
        closeButton.y = centerY
    }

    /**
     * Plays a 2000 ms loop counted from startTime: press at 1.3x for the first 20%, shrink to 1.0x
     * by 40% (1.15x at 30%), then glide from fingerStartY to fingerEndY with an accelerating
     * curve.
     */
    private fun animateFinger() {
        val scale = window.landscapeView.stage.uiManager.scale

        val elapsedMsec = System.currentTimeMillis() - startTime
        if (fingerImage.isVisible) {
            val elapsedStage = Math.abs(elapsedMsec % 2000.0f / 2000.0f)
            val x = fingerX
            val y: Float
            var fingerScale = 1.3f
            var swipeProgress = 1f
            if (elapsedStage < 0.2) {
                // tap
                y = fingerStartY
            } else if (elapsedStage < 0.4) {
                y = fingerStartY
                // releasing
                fingerScale = 1.3f - (elapsedStage - 0.2f) * 0.3f / 0.2f
            } else {
                val u = interpolator.getInterpolation((elapsedStage - 0.4f) / 0.6f)
                y = fingerStartY + (fingerEndY - fingerStartY) * u
                fingerScale = 1.0f
            }
            val finger = fingerImage
            finger.x = x
            finger.y = y
            // Multiplies the per-device base scale, the per-stage press scale and the UI scale
            // together.
            finger.scaleX = this.fingerScale * fingerScale * scale
            finger.scaleY = this.fingerScale * fingerScale * scale

            if (elapsedStage > 0.4 && elapsedStage < 1) {
                swipeProgress = (elapsedStage - 0.4f) / 0.6f
            }
            // Nudges the real HUD along with the finger: progress p maps to (|p - 0.5| - 0.5) * 75
            // * scale, which is 0 at p = 0 and p = 1 and -37.5 * scale at mid-glide, and stays 0
            // outside the glide.
            hud.swipeController.progress = (Math.abs(swipeProgress - 0.5f) - 0.5f) * 75 * scale
        }
    }

    private fun updateDescription() {
        val text = if (phase == Phase.SWIPE_DOWN)
            Localizer.translate("To hide weather information, drag it upwards")
        else
            Localizer.translate("Tap the temperature to reveal weather information")
        descriptionLabel.setText(text)
    }

    /**
     * Hides the finger while the user is swiping the HUD; every visibility change restarts the
     * loop at the tap stage.
     */
    private fun updateFingerVisibility() {
        val isVisible = !hud.isSwiping
        if (fingerImage.isVisible != isVisible) {
            startTime = System.currentTimeMillis()
            fingerImage.isVisible = isVisible
            if (phase == Phase.HUD_CLOSED && !isVisible) {
                // Restores the folder's full alpha when the finger disappears during the reopen
                // step; the ticker keeps pulsing it while that phase lasts.
                inspectorFolder.alpha = 1f
            }
        }
    }

    private fun trackSwipeDone() {
        AnalyticsFacade.logEvent("tut_hud_swipe_done", null)
        finish()
    }

    /**
     * Listeners and overlay views are only removed when start() ran, but onFinished is dispatched
     * on every call.
     */
    private fun finish() {
        finished = true
        if (started) {
            started = false
            ticker.onTick.removeListener(tickerListener)
            hud.swipeEnded.removeListener(hudCollapseListener)
            hud.animationEnded.removeListener(hudExpandListener)
            inspectorFolder.alpha = 1f
            inspectorFolder.onAction.removeListener(inspectorActionListener)
            window.landscapeView.getHud().onAfterLayout.removeListener(afterLayoutListener)
            val parent = fingerImage.requireParent()
            parent.removeChild(fingerImage)
            val label = descriptionLabel
            label.parent?.removeChild(label)
            val closeButton = closeButton
            closeButton.onAction.removeListener(closeButtonListener)
            closeButton.parent?.removeChild(closeButton)
        }
        onFinished.dispatch(null)
    }

    fun start() {
        // A second call is reported but still runs, adding listeners and views again.
        if (started) CrashReporter.report(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        started = true
        AnalyticsFacade.logEvent("tut_hud_swipe_start", null)

        val landscapeView = window.landscapeView
        val hudView = landscapeView.getHud()
        val uiManager = landscapeView.stage.uiManager
        val scale = uiManager.scale

        finished = false
        hud = hudView.hud
        hud.swipeEnded.addListener(hudCollapseListener)

        hud.animationEnded.addListener(hudExpandListener)

        val inspectorFolderController = hudView.inspectorFolderController
        indicator = inspectorFolderController.getTemperatureIndicator()
        inspector = inspectorFolderController.getInspector()
        // A null folder throws here, after started is already true and the HUD listeners are
        // attached.
        inspectorFolder = checkNotNull(inspectorFolderController.getFolder())
        inspectorFolder.onAction.addListener(inspectorActionListener)
        val timeBarController = hudView.timeBarController
        timeBar = timeBarController.view
        fingerScale = ScaleUtil.getScale()
        fingerImage = checkNotNull(window.textureAtlas).requireImage("finger")
        val fingerImage = fingerImage
        // Pivot at the top edge, so the finger's position marks its upper point during the glide
        // and under the indicator.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * scale
        fingerImage.scaleY = fingerScale * scale
        hudView.addChild(fingerImage)
        val descriptionLabel = Button2()
        descriptionLabel.apply {
            setAlphaStyle("alpha")
            setColorStyle("color")
            setEnabled(false)
            fontStyle = uiManager.styleRegistry!!.mediumFontStyle
            setHudReadConflict(hudView.hudReadConflict)
        }
        this.descriptionLabel = descriptionLabel
        hudView.addChild(descriptionLabel)
        val closeButton = Button2()
        closeButton.run {
            name = "close-button"
            init()
            closeButton.minTouchWidth = 50 * scale
            closeButton.minTouchHeight = 50 * scale
        }
        this.closeButton = closeButton
        hudView.addChild(closeButton)
        closeButton.isVisible = false
        closeButton.onAction.addListener(closeButtonListener)
        // In default mode with the HUD already at the top, the close button appears after the
        // countdown.
        if (preferredMode == DEFAULT_MODE) {
            val hudOpenedFirstTime = hud.isSwipeAtTop
            if (hudOpenedFirstTime) {
                countdownEnd = 2000L
            }
        }

        hudView.onAfterLayout.addListener(afterLayoutListener)
        phase = Phase.SWIPE_DOWN

        // Begins by asking to reopen the HUD when it is not at the top or when alternate mode is
        // preferred; the latter is reported if the HUD is at the top.
        if (!hud.isSwipeAtTop || preferredMode == ALTERNATE_MODE) {
            if (hud.isSwipeAtTop) {
                CrashReporter.report(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            }
            phase = Phase.HUD_CLOSED
        }
        // Fixes the starting phase that the listeners compare against to detect completion.
        previousPhase = phase
        updateDescription()
        startTime = System.currentTimeMillis()
        ticker = hudView.landscapeHost.context.ticker
        ticker.onTick.addListener(tickerListener)
        updateFingerVisibility()
        layout()
    }

    /**
     * Safe to call repeatedly: it finishes only while the tutorial has not finished, so onFinished
     * is not dispatched again.
     */
    fun stop() {
        if (!finished) finish()
    }

    companion object {
        /**
         * Step the user is asked to perform next.
         */
        private object Phase {
            /*
            * User needs to close HUD
            * */
            const val SWIPE_DOWN = 1
            /*
            * User needs to open HUD
            * */
            const val HUD_CLOSED = 2
        }

        /**
         * Mode values compared against preferredMode; exposed read-only through defaultMode and
         * alternateMode.
         */
        private var DEFAULT_MODE = 0
        private var ALTERNATE_MODE = 1

        val defaultMode: Int
            get() = DEFAULT_MODE
        val alternateMode: Int
            get() = ALTERNATE_MODE
    }
}
