/*
 * Shows a full-screen cover over a dark background rectangle and fades its alpha toward 1 or 0
 * with a ticker, then passes the result of the fade to the caller's callback. Each fade stores an
 * internal handler in currentCallback and the caller's callback in pendingCallback; fireCallback
 * runs the internal handler once, and that handler forwards the success flag and, after a
 * fade-out, hides the view. The screen also holds a task and an optional page, recomputes a
 * finished flag from both, and dispatches stateSignal when the flag changes. The page is a child
 * only while the screen is visible and has a parent.
 */
package waitscreen

import app.core.TimeUtils
import app.landscape.core.FontStyle
import app.time.IdleTimer
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationManager

/**
 * Full screen cover shown while tasks are processed.
 *
 * Has fade in/out animation.
 * The page is set by [setPage], the screen attaches and detaches it. See [updatePageAttachment].
 * */
class WaitScreen(
) : ValidatedBox() {
    interface Callback {
        fun onDone(success: Boolean)
    }

    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    var currentTask: Task2? = null
        private set
    var locationPanel: LocationPanel? = null
        private set
    /**
     * Cached result of updateFinishedState; stateSignal is dispatched only when this value flips.
     */
    private var finished = false

    /**
     * True if alpha is not 1.
     * */
    private var dimmed = false

    /**
     * Callback for current one-off animation, see: [animateAlpha].
     * */
    private var currentCallback: Callback? = null

    /**
     * Callback passed by the caller, see: [show], [hide].
     * */
    private var pendingCallback: Callback? = null
    lateinit var locationManager: LocationManager
    private var animating = false
    /**
     * Fade state: the start time in milliseconds, and the alpha at the start and at the end;
     * fadeTicker interpolates between the two alphas.
     */
    private var animStartTime = 0L
    private var animStartAlpha = 0F
    private var animTargetAlpha = 0F
    /**
     * Fade length in seconds; fadeTicker multiplies it by 1000, so 0.4 gives 400 ms.
     */
    var duration = 0.4F
    private val stateSignal = Signal<Any>()
    val contentSignal = Signal<Any>()
    val alphaSignal = Signal<Any>()
    private val backgroundShape = ColorRect()
    /**
     * Drives fadeTicker; it is started for each fade and stopped when the fade completes or is
     * cancelled.
     */
    private val ticker = IdleTimer(1)
    private var currentPage: WaitScreenPage? = null

    init {
        name = "WaitScreen"
        backgroundShape.color = 0x142637
        backgroundShape.name = "background"
        addChild(backgroundShape)
        currentPage = null
    }

    /**
     * If current task is finished
     * and the [currentPage] reports so.
     *
     * @see [WaitScreenPage.pageSignal]
     * */
    private fun updateFinishedState() {
        // Finished needs the task to be done and, if a page is set, that page to be closable; no
        // page counts as closable. Throws if no task has been set.
        val newFinished = checkNotNull(currentTask).isFinished && if (currentPage == null) {
            true
        } else currentPage!!.closable
        if (finished == newFinished) {
            return
        }
        finished = newFinished
        stateSignal.dispatch(null)
    }

    /**
     * Cutting a running fade short reports false to the pending internal handler, so a caller of
     * show or hide hears that the fade did not complete.
     */
    private fun cancelAnimation() {
        if (animating) {
            ticker.stop()
            ticker.onTick.removeListener(fadeTicker)
            fireCallback(false)
        }
        animating = false
    }

    /**
     * Ends a completed fade in either direction, not only fade-in, and reports success.
     */
    private fun completeShow() {
        animating = false
        ticker.stop()
        ticker.onTick.removeListener(fadeTicker)
        fireCallback(true)
    }

    /**
     * A screen already at the target alpha completes at once with success and does not start the
     * ticker.
     */
    private fun animateAlpha(targetAlpha: Float) {
        if (animating) {
            cancelAnimation()
        }
        if (alpha == targetAlpha) {
            fireCallback(true)
            return
        }
        animStartTime = TimeUtils.currentTimeMillis()
        animStartAlpha = alpha
        animTargetAlpha = targetAlpha
        animating = true
        // The listener is added for each fade and removed in completeShow or cancelAnimation, so
        // it is never registered twice.
        ticker.onTick.addListener(fadeTicker)
        ticker.reset()
        ticker.start()
    }

    /**
     * Linear fade. Example: start 0, target 1, duration 0.4; after 200 ms f is 0.5, so alpha
     * becomes 0.5; once more than 400 ms have passed, f is clamped to 1 and the fade completes. At
     * exactly 400 ms f is 1 but not above 1, so the fade completes on the next tick.
     */
    private val fadeTicker = EventListener { _: Event2? ->
        val currentTime = TimeUtils.currentTimeMillis()
        if (currentTime < animStartTime) {
            // system time was changed
            animStartTime = currentTime
        }
        val elapsedTime = currentTime - animStartTime
        var f = elapsedTime / (duration * 1000)
        var completed = false
        if (f > 1) {
            f = 1F
            completed = true
        }
        val newAlpha = animStartAlpha + (animTargetAlpha - animStartAlpha) * f
        alpha = newAlpha
        if (completed) {
            completeShow()
        }
    }

    /**
     * The field is cleared before the handler runs, so each handler runs at most once and can
     * start a new fade without its callback being wiped.
     */
    private fun fireCallback(success: Boolean) {
        val callback = currentCallback
        currentCallback = null
        callback?.onDone(success)
    }

    /**
     * The page is attached only while the screen is visible and has a parent, and is detached and
     * removed otherwise. The size is set before attach so the page starts at the screen's size. A
     * disposed screen leaves the page as it is.
     */
    private fun updatePageAttachment() {
        if (isDisposed) {
            return
        }
        val shouldAttach = isVisible && parent != null
        val page = currentPage ?: return
        if (page.isAttached == shouldAttach) {
            return
        }
        if (!shouldAttach) {
            page.detach()
            removeChild(page)
            return
        }
        addChild(page)
        page.setSize(width, height)
        page.attach()
        invalidate()
    }

    /**
     * While visible, the screen follows stage resizes and takes the stage size at once; page
     * attachment is then brought in line with the new visibility.
     */
    override fun doContentVisible(visible: Boolean) {
        val stage = stage
        if (stage != null) {
            if (visible) {
                stage.onResize.addListener(resizeListener)
                setSize(stage.width.toFloat(), stage.height.toFloat())
                invalidate()
                apply()
            } else {
                stage.onResize.removeListener(resizeListener)
            }
        }
        updatePageAttachment()
        contentSignal.dispatch(null)
    }

    /**
     * Only a page without a parent is disposed and dropped here.
     */
    override fun doDispose() {
        if (currentPage != null && currentPage!!.parent == null) {
            if (!currentPage!!.isDisposed) {
                currentPage!!.dispose()
            }
            currentPage = null
        }
        locationPanel = null
        ticker.stop()
        super.doDispose()
    }

    override fun doLayout() {
        currentPage?.setSize(width, height)
        backgroundShape.setSize(width, height)
    }

    /**
     * On entering a stage while its content is visible, the screen matches the stage size.
     */
    public override fun doStageAdded() {
        super.doStageAdded()
        if (isContentVisible()) {
            val stage = requireStage()
            setSize(stage.width.toFloat(), stage.height.toFloat())
        }
    }

    public override fun getAlpha(): Float {
        return super.getAlpha()
    }

    /**
     * A fade that is still running is cancelled, so its caller gets false; the new caller's
     * callback is reached through onFadeInDone.
     */
    fun show(callback: Callback?) {
        if (animating) cancelAnimation()
        pendingCallback = callback
        currentCallback = onFadeInDone
        setVisible(true)
        animateAlpha(1f)
    }

    fun hide(callback: Callback?) {
        if (animating) cancelAnimation()
        pendingCallback = callback
        currentCallback = onFadeOutDone
        // When the renderer needs a render, the fade is skipped: alpha jumps to 0 and
        // onFadeOutDone runs at once, which hides the screen. This requires a stage.
        if (checkNotNull(stage).renderer.needsRender()) {
            alpha = 0f
            fireCallback(true)
            return
        }
        animateAlpha(0f)
    }

    /**
     * Created on demand and kept.
     * */
    fun ensureLocationPanel(): LocationPanel {
        if (locationPanel == null) {
            locationPanel = LocationPanel(this, locationManager)
        }
        return locationPanel!!
    }

    /**
     * Sets full alpha without any callback; a running fade is cancelled and reports false.
     */
    fun showOpaque() {
        if (animating) cancelAnimation()
        setVisible(true)
        alpha = 1f
    }

    override fun setAlpha(f: Float) {
        // alphaSignal fires only when alpha moves between exactly 1 and any other value.
        val dimmed = !(f == 1F)
        if (this.dimmed != dimmed) {
            this.dimmed = dimmed
            alphaSignal.dispatch(null)
        }
        super.setAlpha(f)
    }

    /**
     * A place for animations working in wait screen.
     * */
    fun setPage(newPage: WaitScreenPage) {
        // Replacing the page moves the state listener from the old page to the new one and
        // detaches the old page if it was attached.
        val currentPage = this.currentPage
        if (currentPage === newPage) {
            return
        }
        if (currentPage != null) {
            currentPage.pageSignal.removeListener(stateListener)
            if (currentPage.isAttached) {
                currentPage.detach()
                removeChild(currentPage)
            }
        }
        newPage.pageSignal.addListener(stateListener)
        this.currentPage = newPage
        updatePageAttachment()
    }

    /**
     * Task is common for the page and this screen.
     *
     * @see [WaitScreenController.screen]
     * @see [WaitScreenController.watcherTask]
     * */
    fun setTask(task: Task2?) {
        // Passing the same task returns early; passing null otherwise throws. The old task's
        // finish listener is removed, the page is told about the swap, and the finished state is
        // recomputed.
        val currentTask = currentTask
        if (currentTask === task) {
            return
        }
        checkNotNull(task)
        currentTask?.onFinishSignal?.removeListener(finishListener)
        val oldTask = this.currentTask
        this.currentTask = task
        currentPage?.updateTask(task, oldTask)
        task.onFinishSignal.addListener(finishListener)
        updateFinishedState()
    }

    companion object {
    }

    /**
     * From stage resize.
     * */
    private val resizeListener = EventListener<Any?> {
        // Resizes are ignored while the screen is hidden.
        if (!isVisible) {
            return@EventListener
        }
        val stage = checkNotNull(stage)
        setSize(stage.width.toFloat(), stage.height.toFloat())
        apply()
    }

    /**
     * From page.
     * */
    private val stateListener = EventListener<Any> {
        updateFinishedState()
    }
    private val onFadeInDone = object : Callback {
        override fun onDone(success: Boolean) {
            val callback = pendingCallback
            pendingCallback = null
            callback?.onDone(success)
        }
    }
    /**
     * Runs for both outcomes, so the screen becomes invisible even when the fade-out was cut
     * short.
     */
    private val onFadeOutDone = object : Callback {
        override fun onDone(success: Boolean) {
            val callback = pendingCallback
            pendingCallback = null
            callback?.onDone(success)
            setVisible(false)
        }
    }

    /**
     * From current task.
     * */
    private val finishListener = EventListener<Event2> {
        updateFinishedState()
    }
}
