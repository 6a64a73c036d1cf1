/*
 * Connects a LandscapeHost to the app's options, remote config and threads. load() installs the
 * landscape on the host, subscribes to host landscape changes, option changes and location-shift
 * changes, and opens the landscape. Opening runs on the background thread, where it looks up the
 * landscape info by id, bumps its open counter, calls onLandscapeOpened and applies the info.
 * Render settings are read on the calling thread and then pushed into the host context through
 * host.threadController. pause() and resume() keep a counter that drives the host's play state,
 * and dispose() unsubscribes and sets disposed so that queued background tasks do nothing.
 */
package yo.lib.mp.gl.landscape.core

import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.observable.LandscapeContext
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * Base class to use by landscape screen controllers.
 */
abstract class LandscapeController(val host: LandscapeHost, val context: LandscapeContext) {
    /**
     * Holds the landscape whose hostEvent currently carries hostListener, so the listener can be
     * moved when the host switches landscapes.
     */
    private var landscape: Landscape? = null
    /**
     * Set only by load(); until then dispose() skips listener removal, and pause()/resume() only
     * adjust the counter.
     */
    private var started = false
    /**
     * pause() adds one and resume() subtracts one, so calls made before load() still count; load()
     * starts play only when the count is exactly zero.
     */
    private var pauseCount = 0
    /**
     * Checked by tasks already queued on the background thread so that they do nothing once
     * dispose() has run.
     */
    protected var disposed = false
    /**
     * Actions run when the landscape asks to open the alarm clock.
     */
    val alarmEvents = ArrayList<() -> Unit>()

    /**
     * Casts every event to LandscapeHostEvent; only the "openAlarmClock" type runs the alarmEvents
     * actions, in list order.
     */
    private val hostListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            val e = event as LandscapeHostEvent
            Logger.info("onLandscapeHostEvent(), e.type=${e.type}")
            if (e.type == "openAlarmClock") {
                alarmEvents.forEach { it() }
            }
        }
    }

    /**
     * Any change to YoModel.options re-reads and re-applies all render settings unless the
     * controller has been disposed.
     */
    private val renderSettingsListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            if (disposed) return
            applyRenderSettings()
        }
    }

    /**
     * Location-shift changes are handed to the host thread, where updateOffset() runs.
     */
    private val threadListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            host.threadController.post {
                updateOffset()
            }
        }
    }

    /**
     * Moves hostListener from the previous landscape to the host's new one, so alarm requests from
     * a replaced landscape no longer fire, then opens the new landscape.
     */
    private val landscapeListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            landscape?.let { it.hostEvent.removeListener(hostListener) }
            landscape = host.landscape
            landscape?.let { it.hostEvent.addListener(hostListener) }
            openLandscape()
        }
    }

    protected abstract fun getLandscapeView(): LandscapeView?

    /**
     * Called before a landscape is opened, on load and on every landscape change.
     */
    protected open fun onPrepareOpen() {
    }

    /**
     * Called on landscape open, after the open counter is increased and before landscapeInfo.apply().
     */
    protected open fun onLandscapeOpened(landscapeId: String) {}

    /**
     * Called before the resulting render settings are applied on the host thread.
     */
    protected abstract fun prepareRenderSettings()

    private fun openLandscape() {
        onPrepareOpen()
        // The id is read before posting, so the background task opens the landscape that was
        // current at this moment even if the host switches again meanwhile.
        val landscapeId = host.landscape.requireInfo().id
        TimeUtils.getBackgroundThread().post {
            if (disposed) return@post
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            // With no info for the id, the id and an exception go to CrashReporter, and the
            // counter, onLandscapeOpened and apply() are all skipped.
            if (landscapeInfo == null) {
                CrashReporter.setStringKey("landscapeId", landscapeId)
                CrashReporter.recordException(IllegalStateException("landscapeInfo not found"))
                return@post
            }
            landscapeInfo.openCounter++
            onLandscapeOpened(landscapeId)
            landscapeInfo.apply()
        }
    }

    private fun applyRenderSettings() {
        val remoteConfig = YoModel.remoteConfig
        val options = GeneralOptions
        val isFunOn = options.haveFun.isEnabled
        // Magic parallax needs both the remote flag and the user's photo-animation option; either
        // one false turns it off.
        val isMagicParallaxEnabled = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.toAnimatePhotoLandscapes
        val medMaskPercent = remoteConfig.medMaskPercent
        prepareRenderSettings()
        // The host-thread block uses the values captured above, not values read again on that
        // thread.
        host.threadController.execute {
            host.context.setHaveFun(isFunOn)
            host.context.setMagicParallax(isMagicParallaxEnabled)
            host.context.medMaskPercent = medMaskPercent
        }
    }


    /**
     * Applies the location shift of the LandscapeView as the landscape offset,
     * or resets the offset when offsets are disabled.
     */
    private fun updateOffset() {
        // Throws if there is no LandscapeView; load() registers threadListener only after finding
        // a non-null view.
        val locationShiftPx = checkNotNull(getLandscapeView()).getLocationShift()
        // With offsets disabled the offset is reset to zero even while paused; otherwise a new
        // shift is applied only while the host is playing.
        if (!host.context.isOffsetEnabled()) {
            setOffset(0f, 0f)
            return
        }
        if (!host.isPlay()) return
        setOffset(locationShiftPx.x, locationShiftPx.y)
    }

    private fun setOffset(dx: Float, dy: Float) {
        val landscapeView = host.landscape.getLandscapeView()
        // A landscape with no layers, or one whose view is fixed, keeps its current offset.
        if (landscapeView.getLayerCount() == 0) return
        if (!landscapeView.isFixed()) landscapeView.setOffset(dx, dy)
    }

    open fun load(landscape: Landscape) {
        started = true
        val stage = context.getStage()
        val uiTheme = checkNotNull(stage.uiManager.getTheme())
        context.mediumFontStyle = uiTheme.mediumFontStyle
        context.smallFontStyle = uiTheme.smallFontStyle
        host.landscape = landscape
        this.landscape = landscape
        landscape.hostEvent.addListener(hostListener)
        host.landscapeChanged.addListener(landscapeListener)
        // Play starts only if no pause() came before load() without a matching resume().
        host.setPlay(pauseCount == 0)

        // The view is looked up on the background thread; an initial offset update is posted to
        // the host thread before change notifications are subscribed.
        TimeUtils.getBackgroundThread().post {
            val landscapeView = getLandscapeView()
            if (landscapeView != null) {
                host.threadController.post {
                    updateOffset()
                }
                landscapeView.getOnLocationShiftChange().addListener(threadListener)
            }
        }
        // Settings are applied once before subscribing, so the host context is set even if options
        // never change.
        TimeUtils.getBackgroundThread().post {
            applyRenderSettings()
            YoModel.options.onChange.addListener(renderSettingsListener)
        }
        openLandscape()
    }

    open fun dispose() {
        disposed = true

        // These listeners are registered only by load(), so they are removed only when it has run.
        if (started) {
            host.landscapeChanged.removeListener(landscapeListener)
            TimeUtils.getBackgroundThread().post {
                getLandscapeView()?.let {
                    it.getOnLocationShiftChange()?.removeListener(threadListener)
                }
            }
            val model = YoModel
            // The background task in load() that adds this listener may not have run yet, so
            // removal first checks that the listener is registered.
            if (model.options.onChange.hasListener(renderSettingsListener)) {
                model.options.onChange.removeListener(renderSettingsListener)
            }
        }

        landscape?.let {
            it.hostEvent.removeListener(hostListener)
            landscape = null
        }
    }

    fun resume() {
        // Play resumes only when the count falls to zero or below; for example, two pauses
        // followed by one resume leave it at 1 and the host stays stopped.
        pauseCount--
        if (!started) return
        host.threadController.ensureStarted()
        if (pauseCount <= 0) {
            host.setPlay(true)
        }
    }

    fun pause() {
        pauseCount++
        if (!started) return
        if (pauseCount >= 0) {
            host.setPlay(false)
        }
    }
}
