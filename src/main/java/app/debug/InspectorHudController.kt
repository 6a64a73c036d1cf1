/*
 * Controls whether the inspector folder in the HUD is open, switching it either at once or through
 * a timed morph. The init block only listens for the folder being added to the stage, and every
 * other listener is wired from that point on. Options changes and stage resizes set the folder's
 * state directly. A tap on the folder runs animateOpen, which calls beginMorph and then drives
 * morphFrom from a ticker through an easing interpolator into setMorphPhase. When the morph ends,
 * finishMorph clears manual morphing, sets the folder's open state from the phase, and stores the
 * visibility option if a tap asked for it. morphPhase, manualMorphing, animating and
 * pendingRequest are shared by all these paths; external code can also drive a morph by calling
 * requestOpen, setMorphPhase and endManualMorph in that order.
 */
package app.debug

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.TimeUtils
import settings.AppSettings.DeviceType
import app.hud.BaseHudView
import app.debug2.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event2
import app.prompt.SystemContext
import app.time.IdleTimer
import tween.PositionTween
import app.util.StringUtils
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.abs

class InspectorHudController(private val screen: BaseHudView, private val inspector: Inspector, private val temperatureIndicator: TemperatureIndicator) {

    private val folder:InspectorFolder = InspectorFolder(inspector, temperatureIndicator)

    private val moment = screen.window.glModel.momentModel

    /**
     * Runs from 0 (closed) to 1 (open). Phases above 0.5 count as open when a morph finishes.
     */
    private var morphPhase = 0f

    /**
     * True from beginMorph until resetManualMorph. targetOpen holds the direction that beginMorph
     * was given.
     */
    private var manualMorphing = false
    private var targetOpen = false

    /**
     * Set only by a tap, so only tap-started morphs write the visibility option when they finish.
     */
    private var pendingRequest = false


    /**
     * Created only on phones; they stay null elsewhere, so setMorphPhase skips them.
     */
    private var indicatorTween: PositionTween? = null
    private var folderTween: PositionTween? = null

    /**
     * Phase units per millisecond: 0.004 takes a full 0-to-1 morph about 250 ms. animateOpen sets
     * the sign.
     */
    private var morphSpeed = 4 * 0.001f
    private var animating = false
    private var morphFrom = 0f
    private var lastFrameTime: Long = 0
    private val interpolator: Interpolator = AccelerateDecelerateInterpolator()
    private val ticker: IdleTimer = IdleTimer(1);

    private var addedToStage: Boolean = false;


    /**
     * Throws if the folder is added to the stage a second time. Forces the folder into its stored
     * state without animation, wires the listeners, then logs the current open and swiped state.
     */
    private val addedToStageListener = object: EventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (addedToStage) {
                throw IllegalStateException("Added twice")
            }
            addedToStage = true;
            folder.setHudReadConflict(screen.hudReadConflict)
            updateOpenState(true)
            folder.onAction.addListener(toggleListener)
            YoModel.options.onChange.addListener(optionsChangeListener);
            screen.requireStage().onResize.addListener(stageResizeListener)
            moment.onChange.addListener(folderChangeListener)
            inspector.onPageChange.addListener(pageChangeListener)
            inspector.swipeController.onSwipeStart.addListener(swipeListener)
            updateTimeLabel()
            // The expand hint shows only until the inspector tutorial is complete, and never on TV
            // or demo builds.
            temperatureIndicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete && !BuildConfig.isTv && !BuildConfig.isDemo)
            val props = HashMap<String, String>()
            props["open"] = StringUtils.boolToString(folder.isOpen())
            AnalyticsFacade.logEvent("inspector_open", props)
            val swipeProps = HashMap<String, String>()
            swipeProps["swiped"] = java.lang.Boolean.toString(UiOptions.Hud.inspector.isPageChanged)
            AnalyticsFacade.logEvent("inspector_swiped", swipeProps)
        }
    }

    private val folderChangeListener = object : EventListener<Event2> {

        override fun onEvent(e: Event2) { updateTimeLabel() }
    }

    private val swipeListener = object :EventListener<Any?> {

        override fun onEvent(e: Any?) {
            folder.cancelPress()
        }    }


    /**
     * The work is posted to the screen's thread controller, and the update is not forced.
     */
    private val optionsChangeListener = object : EventListener<Event2> {

        override fun onEvent(e: Event2) {
            val screen = screen
            screen.getThreadController().post {
                updateOpenState(false)
                temperatureIndicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete && !BuildConfig.isTv && !BuildConfig.isDemo)
            }
        } }

    /**
     * A resize can change orientation, and on phones the folder opens only in portrait.
     */
    private val stageResizeListener = object : EventListener<Any?>{
        override fun onEvent(e: Any?) = updateOpenState(false) }

    private fun applyPendingRequest() {
        if (pendingRequest) {
            pendingRequest = false
            // The stored value follows the final phase, not the direction that was requested. The
            // write runs on a background thread.
            val open = morphPhase > 0.5f
            TimeUtils.getBackgroundThread().execute { UiOptions.Hud.inspector.isVisible = open }

        }
    }

    private val toggleListener = object : EventListener<Any?> {

        override fun onEvent(e: Any?) {

            // A morph driven from outside without an animation is left alone.
            if (manualMorphing && !animating){
                return  // Skip open/close if morphing is requested by manually.

            }
            // While the HUD is hidden, a tap opens the HUD's swipe instead of toggling the folder.
            if (!UiOptions.hud.isVisible) {
                val screen = screen
                screen.hud.openSwipe()
                return
            }
            var newOpen = !folder.isOpen()
            // During a running animation, newOpen becomes the opposite of the direction beginMorph
            // recorded, and animateOpen then only flips the speed's sign.
            if (manualMorphing) {
                newOpen = !targetOpen
            }
            pendingRequest = true
            animateOpen(newOpen)
        }
    }

    /**
     * Clears the old tweens. On phones, it builds new ones that slide the time indicator off to
     * the left, 30 dp past its own width, and move the refresh indicator down to just below the
     * folder's full view.
     */
    private fun beginMorph(open: Boolean) {
        manualMorphing = true
        targetOpen = open


        indicatorTween = null
        folderTween = null

        val folder = folder
        folder.startManualMorph(open)
        val stage = folder.requireStage()
        val dpToPixel = stage.uiManager.getDpScale()
        val deviceType = DeviceType
        if (deviceType.isPhone()) {
            val indicator = screen.timeIndicatorController.indicator
            val timeIndicatorTween = PositionTween(indicator)
            timeIndicatorTween.setFrom(screen.margin, indicator.getY())
            timeIndicatorTween.setTo(-indicator.width - (30 * dpToPixel), indicator.getY())
            indicatorTween = timeIndicatorTween

            val background = screen.refreshSwitchController.getOrCreateIndicator()
            val backgroundTween = PositionTween(background)
            var tweenStartY = indicator.getY() + indicator.height + screen.margin
            // In right-to-left layouts, the start Y is measured from the folder's top instead of
            // from below the time indicator.
            if (Localizer.isRightToLeft) {
                tweenStartY = folder.getY() + getTemperatureIndicator().height + screen.margin + 15 * dpToPixel
            }
            backgroundTween.setFrom(background.getX(), tweenStartY)
            val view = folder.fullView
            backgroundTween.setTo(background.getX(), folder.getY() + view.height + screen.margin)
            folderTween = backgroundTween
        }
    }

    /**
     * Does nothing when no animation is running, so calling it twice does no harm.
     */
    private fun stopAnimation() {
        if (!animating) {
            return
        }
        ticker.stop()
        ticker.onTick.removeListener(morphTickListener)
        animating = false
    }

    private val morphTickListener: EventListener<Event2> = object : EventListener<Event2> {

        override fun onEvent(event: Event2) {
            val t: Long = TimeUtils.currentTimeMillis()
            // Elapsed milliseconds since the last tick. Example: 16 ms at speed 0.004 advances
            // morphFrom by 0.064.
            val count: Long = t - lastFrameTime
            lastFrameTime = t
            morphFrom = morphFrom + morphSpeed * count
            var finish = false
            if (morphSpeed > 0) {
                if (morphFrom > 1) {
                    morphFrom = 1f
                    finish = true
                }
            } else {
                if (morphFrom < 0) {
                    morphFrom = 0f
                    finish = true
                }
            }
            // morphFrom moves linearly; the phase that is stored is its eased value.
            val value = interpolator.getInterpolation(morphFrom)
            setMorphPhase(value)
            if (finish) {
                finishMorph()
            }
        }

    }

    /**
     * Desired state is HUD visible and inspector visible, and also portrait on phones. Nothing
     * happens if the folder already matches. On other devices, a non-forced call leaves the folder
     * alone but still redraws the screen.
     */
    private fun updateOpenState(p_force: Boolean) {
        val hudVisibile = UiOptions.hud.isVisible
        val windowVisible = UiOptions.Hud.inspector.isVisible
        val isPortrait = screen.requireStage().isPortraitOrientation
        var open = hudVisibile && windowVisible
        val deviceType = DeviceType
        if (deviceType.isPhone()) {
            open = open && isPortrait
        }
        if (folder.isOpen() == open) {
            return
        }
        if (p_force || deviceType.isPhone()) {
            folder.setOpen(open)
            if (p_force) {
                // Only a forced call snaps the phase to the end that matches the new state.
                setMorphPhase(if (open) 1f else 0f)
            }

        }
        screen.invalidate()
        screen.apply()
    }

    private fun updateTimeLabel() {
        val label = inspector.timeLabel ?: return
        var daily = false
        val forecastRange = moment.location.weather.forecast.getLongTermGmtRange()
        if (forecastRange != null) {
            val end = TimeUtils.gmtToLocal(forecastRange.end, moment.moment.getTimeZone())
            // daily is true once the local time has reached the end of the long-term forecast
            // range, converted into the moment's time zone.
            daily = TimeUtils.compareDates(moment.moment.getLocalTime(), end, true) >= 0
        }
        // The week is shown in layout mode 2 or once the forecast is daily. Columns animate only
        // in layout mode 0.
        val showWeek = screen.layoutMode == 2 || daily
        label.setDateVisible(showWeek)
        label.setMediumTimeSize(showWeek)
        label.animateColumn = screen.layoutMode == 0
    }

    fun refreshTimeLabel() {
        updateTimeLabel()
    }

    fun setMorphPhase(value: Float) {
        morphPhase = value
        val folder = folder
        folder.setMorphingPhase(value)
        // Clamps (value - 0.2) * 2 to the range 0 to 1. Example: a phase of 0.45 gives 0.5; 0.2 or
        // less gives 0, and 0.7 or more gives 1.
        val transparency = java.lang.Double.min(1.0, java.lang.Double.max(0.0, (value - 0.2) * 2)).toFloat()
        val tween = indicatorTween
        tween?.setPhase(transparency)
        val tween2 = folderTween
        tween2?.setPhase(transparency)
    }

    /**
     * If a morph is already running, stops its animation and keeps manual morphing on. Otherwise
     * it starts a manual morph with no ticker; the caller then sets the phase and ends with
     * endManualMorph.
     */
    fun requestOpen(open: Boolean) {
        if (manualMorphing) {
            if (animating) {
                stopAnimation()
            }
            return
        }
        beginMorph(open)
    }

    fun animateOpen(open: Boolean) {
        // The sign is set before the animating check, so a call during an animation reverses its
        // direction.
        val sign = if (open) 1 else -1
        morphSpeed = abs(morphSpeed) * sign
        if (animating) {
            return
        }
        animating = true
        var phase = morphPhase
        // A fresh morph starts from the closed or open end. One that is already manual continues
        // from the current phase.
        if (!manualMorphing) {
            beginMorph(open)
            phase = if (open) 0f else 1f
        }
        morphFrom = phase
        ticker.onTick.addListener(morphTickListener)
        lastFrameTime = TimeUtils.currentTimeMillis()
        ticker.start()
    }

    /**
     * The order matters: resetManualMorph sets the folder from the phase, then applyPendingRequest
     * stores that same threshold result.
     */
    private fun finishMorph() {
        stopAnimation()
        resetManualMorph()
        applyPendingRequest()
    }

    fun dispose() {
        val folder = folder
        if (animating) {
            stopAnimation()
        }
        moment.onChange.removeListener(folderChangeListener)
        YoModel.options.onChange.removeListener(optionsChangeListener)
        screen.requireStage().onResize.removeListener(stageResizeListener)
        folder.onAction.removeListener(toggleListener)
        // The swipe listener is removed only when the inspector is initialized, since it reaches
        // its swipe controller.
        if (inspector.isInitialized) {
            val controller = inspector.swipeController
            controller.onSwipeStart.removeListener(swipeListener)
        }
        inspector.onPageChange.removeListener(pageChangeListener)
        folder.dispose()
    }

    private fun resetManualMorph() {
        manualMorphing = false
        // Example: a final phase of 0.6 leaves the folder open.
        folder.setOpen(morphPhase > 0.5f)
        folder.finishManualMorph()
    }

    fun endManualMorph() {
        resetManualMorph()
    }


    fun getMorphPhase(): Float {
        return morphPhase
    }

    fun getTemperatureIndicator(): TemperatureIndicator {
        return temperatureIndicator
    }

    fun getFolder(): InspectorFolder {
        return folder
    }

    fun isManualMorphing(): Boolean {
        return manualMorphing
    }

    fun isAnimating(): Boolean {
        return animating
    }

    fun getInspector(): Inspector {
        return inspector
    }



    private val pageChangeListener = PageChangeListener()

    /**
     * Records that the inspector page was changed. The attach handler reads this flag for its
     * swipe analytics event.
     */
    private class PageChangeListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            SystemContext.getInstance().taskRunner.post { UiOptions.Hud.inspector.isPageChanged = true }
        }
    }

    /**
     * All other wiring waits until the folder is added to the stage.
     */
    init {
        folder.getOnAddedToStage().addListener(addedToStageListener)
    }
}
