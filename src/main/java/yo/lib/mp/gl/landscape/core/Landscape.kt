/*
 * A display container for one landscape that routes outside signals to its root component,
 * controller. start must run first: it sets the stage, context and info, calls doInit and
 * controller.init, fires loadedEvent, then adds a ContextInterpolator. attach subscribes to info
 * changes, context deltas and the stage's half-day tick, passing each to a subclass hook and then
 * to the controller; detach undoes this. The current LandscapeView lives in viewContainer, a child
 * of controller. Task errors from contentWatcher wait in pendingTasks until flushPendingTasks, and
 * seasonLoadRequests counts season loads until seasonReadyEvent fires.
 */
package yo.lib.mp.gl.landscape.core

import app.buffer.DepthScaler
import app.core.LogBuffer
import app.core.Logger
import app.core.TimeUtils
import app.interpolation.ContextInterpolator
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.util.FadeMath
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import sky2.ClassicSkyActor
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.location.climate.ClimateUtil

open class Landscape : DisplayObjectContainer() {
    /**
     * Set by start or attach through setInfo; requireInfo throws while it is null, and getInfo
     * returns it as is.
     */
    private var info: LandscapeInfo? = null
    lateinit var context: LandscapeContext
    private var attached = false
    private var playing = false
    private var landscapeView : LandscapeView? = null
    @JvmField
    var localPath: String? = null

    /**
     * The climate the landscape's art shows (ClimateUtil's ids); its season books reflect the
     * location's season into it.
     */
    var climate: String = ClimateUtil.DEFAULT
    /**
     * Set to true by start and never cleared here; setPlay and isLoaded depend on it.
     */
    private var initialized = false
    /**
     * Created at the end of start and disposed by detach; the reference is kept after disposal.
     */
    private var contextInterpolator: ContextInterpolator? = null
    private var shotId: String? = null
    /**
     * Each incrementSeasonLoadRequests needs one matching decrement; the count must never drop
     * below zero.
     */
    private var seasonLoadRequests = 0
    /**
     * Both stay -1 until setViewport accepts its first size with neither side zero.
     */
    private var viewportWidth = -1
    private var viewportHeight = -1
    /**
     * Dispatched once by start, after controller.init and before the interpolator is added.
     */
    private val loadedEvent = rs.lib.mp.event.Signal<Event2>()
    @JvmField
    val hostEvent = rs.lib.mp.event.Signal<Event2>()
    @JvmField
    val seasonReadyEvent = rs.lib.mp.event.Signal<Event2>()
    @JvmField
    val viewChangeEvent = rs.lib.mp.event.Signal<Event2>()
    @JvmField
    val playChangeEvent = rs.lib.mp.event.Signal<Any>()
    @JvmField
    val contextChangeEvent = rs.lib.mp.event.Signal<Any>()

    /**
     * Where the touch now down on the landscape started (stage coordinates), or null while no touch
     * is down; the host's TouchController keeps it.
     */
    @JvmField
    var touchPoint: Point2? = null

    /**
     * A drag on the landscape that runs up or down: onVerticalSwipeStart once it is seen as vertical,
     * onVerticalSwipe with each move, onVerticalSwipeEnd when the touch is released.
     */
    @JvmField
    val onVerticalSwipeStart = rs.lib.mp.event.Signal<Any?>()
    @JvmField
    val onVerticalSwipe = rs.lib.mp.event.Signal<InputEvent>()
    @JvmField
    val onVerticalSwipeEnd = rs.lib.mp.event.Signal<Any?>()
    private var pendingTasks = ArrayList<TaskEvent?>()
    private val renderHelper = Point2()

    /**
     * Registered on contentWatcher.onErrorSignal in init. Each error event received is queued in
     * pendingTasks and marked handled at once; flushPendingTasks answers it through its retry
     * callback.
     */
    private val taskErrorListener: EventListener<Event2> = object : EventListener<Event2>  {
        override fun onEvent(e: Event2) {
            val l = e as TaskEvent
            pendingTasks.add(l)
            l.isHandled = true
        }
    }

    /**
     * Hooked onto the current view's changeEvent by setLandscapeView and unhooked when that view
     * is replaced; each view change is passed on as a contextChangeEvent with null.
     */
    private val viewChangeListener: EventListener<Event2?> = object : EventListener<Event2?>  {
        override fun onEvent(e: Event2?) {
            contextChangeEvent.dispatch(null)
        }
    }

    /**
     * Registered by attach on the info's onChange. onInfoDelta runs at once on the dispatching
     * thread, while the full relayout for a delta marked all is queued through threadController.
     */
    private val infoDeltaListener: EventListener<rs.lib.mp.event.Event2> = object : EventListener<rs.lib.mp.event.Event2> {
        override fun onEvent(e: rs.lib.mp.event.Event2) {
            val delta = (e as DeltaEvent).data as LandscapeInfoDelta
            this@Landscape.onInfoDelta(delta)
            threadController.execute {
                if (delta.all) {
                    this@Landscape.relayoutViews()
                }
            }
        }
    }

    /**
     * Registered by attach on context.deltaEvents; the subclass hook onContextChange runs before
     * the controller sees the delta.
     */
    private val contextListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent>  {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.data as LandscapeContextDelta
            this@Landscape.onContextChange()
            controller.landscapeContextChange(delta)
        }
    }

    /**
     * Listens to the stage's onHalfDayTick only between attach and detach.
     */
    private val halfDayListener: EventListener<Any?> = object : EventListener<Any?>  {
        override fun onEvent(e: Any?) {
            controller.halfDayTick()
        }
    }

    /**
     * Root of the component tree: init adds viewContainer to it and start adds the
     * ContextInterpolator.
     */
    @JvmField
    val controller: RootLandscapeComponent
    private val viewContainer: LandscapePart
    private val contentWatcher: TaskGroup
    private val creationStack = Exception()
    fun isAttached() : Boolean {
        return attached
    }

    fun isInitialized() : Boolean {
        return initialized
    }

    /**
     * Loaded once start has set the landscape up (loadedEvent), until it is disposed.
     */
    fun isLoaded(): Boolean {
        return initialized && !isDisposed
    }

    fun hasSeasonLoadRequests(): Boolean {
        return seasonLoadRequests != 0
    }

    fun relayoutViews() {
        this.controller.layout()
    }

    /**
     * Inserts mc into parent before the first visible child that is nearer than the given distance.
     */
    fun addChildByDistance(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        var parent1 = parent
        var n = parent1.children.size
        for (i in 0 until n) {
            var child = parent1.getChildAt(i)
            if (child.isVisible) {
                var childDistance = child.distance
                if (!child.pseudoZ.isNaN()) {
                    var projectorFactor = 1f
                    if (getLandscapeView().hasProjector()) {
                        projectorFactor = projector.factor
                    }
                    // Projected depth becomes a distance by dividing by the projector factor, e.g.
                    // pseudoZ 200 with factor 2 gives 100, so with distance 150 mc goes before
                    // this child. Invisible children are skipped, and if no child is nearer, mc is
                    // added at the end.
                    childDistance = child.pseudoZ / projectorFactor
                }
                if (childDistance < distance) {
                    parent1.addChildAt(mc, i)
                    return
                }
            }
        }
        parent1.addChildAt(mc, n)
    }

    /**
     * When the count reaches zero, seasonReadyEvent fires; going below zero throws with the recent
     * log attached.
     */
    fun decrementSeasonLoadRequests() {
        seasonLoadRequests--
        if (seasonLoadRequests < 0) {
            throw RuntimeException(("\n    seasonLoadRequestCounter < 0, log...\n    " + LogBuffer.getRecentLog() + "\n    ").trimIndent())
        }

        if (seasonLoadRequests == 0) {
            seasonReadyEvent.dispatch(null)
        }
    }

    fun incrementSeasonLoadRequests() {
        seasonLoadRequests++
    }

    open fun onShotStart(shotId: String, callback: Runnable) {
    }

    open fun onTrackStart(trackId: String) {
    }

    fun onOpened() {
        controller.opened()
    }

    protected open fun doInit() {
    }

    protected open fun beforeAttach() {
    }

    protected open fun onInfoDelta(delta: LandscapeInfoDelta) {
    }

    protected open fun onContextChange() {
    }

    /**
     * Throws IllegalStateException until start or attach has supplied info.
     */
    fun requireInfo(): LandscapeInfo {
        return if (info != null) info!! else throw IllegalStateException("Required value was null.")
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    protected open fun afterAttach() {
    }

    protected open fun afterDetach() {
    }

    protected open fun addPreloadTasks(parent: TaskGroup) {
    }

    fun flushPendingTasks(isShotContinues: Boolean, tracksContinue: Boolean) {
        // Without queued error events there is nothing to retry.
        if (pendingTasks!!.size == 0) return
        val copy: List<TaskEvent?> = pendingTasks!!
        // A fresh list is swapped in before notifying, so tasks queued during onAction land in the
        // new list and are not visited in this pass.
        pendingTasks = ArrayList<TaskEvent?>()

        val n = copy.size
        for (i in 0 until n) {
            val l = copy.get(i)
            // Each queued event's retry callback gets both flags; null events and events without a
            // callback are skipped.
            l?.retryCallback?.onAction(isShotContinues, tracksContinue)
        }
    }

    fun setShotId(value: String?) {
        shotId = value
    }

    fun setInfo(value: LandscapeInfo?) {
        info = value
        threadController.checkThread()
    }

    /**
     * Passing the current view again does nothing. Otherwise the old view leaves viewContainer and
     * its listener is removed, and the new view is added only if it is not already a child there;
     * viewChangeEvent fires last.
     */
    fun setLandscapeView(value: LandscapeView) {
        val current = landscapeView
        if (current === value) {
            return
        }

        if (current != null) {
            viewContainer.remove(current)
            current.changeEvent.removeListener(viewChangeListener)
        }

        if (viewContainer !== value.parent) {
            viewContainer.add(value)
        }

        value.changeEvent.addListener(viewChangeListener)
        landscapeView = value

        viewChangeEvent.dispatch(null)
    }

    /**
     * An unchanged size returns early. A zero side is logged and dropped, keeping the old size, so
     * a first call of setViewport(0, 600) leaves both at -1. Any other size triggers a relayout.
     */
    fun setViewport(w: Int, h: Int) {
        if (viewportWidth == w && viewportHeight == h) {
            return
        }

        if (w == 0 || h == 0) {
            Logger.severe("Landscape.setViewWidth(), unexpected input, viewportWidth=${w}, viewportHeight=${h}")
            return
        }

        viewportWidth = w
        viewportHeight = h
        relayoutViews()
    }

    fun specialEvent(event: String) {
        controller.specialEvent(event)
    }

    /**
     * context is lateinit and set only by start, so attach before start fails on the context
     * access. The hooks run in the order beforeAttach, controller.attach, afterAttach, and the
     * subscriptions follow.
     */
    fun attach(info: LandscapeInfo?) {
        attached = true
        beforeAttach()
        controller.attach()
        afterAttach()
        if (info != null) {
            setInfo(info)
            info.onChange.addListener(infoDeltaListener)
        }
        context.deltaEvents.addListener(contextListener)
        // stage must already be set, as start does, or checkNotNull throws.
        checkNotNull(stage).onHalfDayTick.addListener(halfDayListener)
    }

    /**
     * Undoes attach. The stage must still be set, and the info listener is removed only when info
     * is present.
     */
    fun detach() {
        attached = false
        checkNotNull(stage).onHalfDayTick.removeListener(halfDayListener)
        context.deltaEvents.removeListener(contextListener)
        info?.onChange?.removeListener(infoDeltaListener)
        contextInterpolator?.dispose()
        controller.detach()
        afterDetach()
    }

    /**
     * The controller is disposed before the display children.
     */
    override fun doBeforeChildrenDispose() {
        controller.dispose()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.removeListener(taskErrorListener)
        val info = this.info
        // Info whose threadController is the background thread is left undisposed here.
        if (info != null && info.threadController != TimeUtils.getBackgroundThread()) {
            info.dispose()
        }
        super.doDispose()
    }

    /**
     * Must be called on the landscape's thread; errors from the task reach taskErrorListener and
     * wait for flushPendingTasks.
     */
    fun addContentTask(task: Task2) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    /**
     * Combines the subclass's preload tasks with the controller's composite task, if it has one.
     * The group may come back empty.
     */
    fun createPreloadTask(): Task2 {
        val preloadTask = TaskGroup()
        preloadTask.name = "Landscape preload, landscape=$this"
        addPreloadTasks(preloadTask)
        val compositeTask = controller.requestCompositePreloadTask()
        if (compositeTask != null) {
            preloadTask.add(compositeTask)
        }
        return preloadTask
    }

    fun fireLandscapeEvent(e: LandscapeHostEvent) {
        hostEvent.dispatch(e)
    }

    fun getContentWatcher(): TaskGroup {
        return contentWatcher
    }

    /**
     * Like getWidth, projector, getSky and getLandLandscape, this throws until a view has been
     * set.
     */
    fun getHeight(): Int {
        return getLandscapeView().height
    }

    val projector: DepthScaler get() = getLandscapeView().projector

    fun getRenderer(): RenderStage {
        return checkNotNull(stage).renderer
    }

    fun getWidth(): Int {
        return getLandscapeView().width
    }

    fun isPlay(): Boolean {
        return playing
    }

    fun getLocalPath(): String? {
        return localPath
    }

    fun getShotId(): String? {
        return shotId
    }

    fun getInfo(): LandscapeInfo? {
        return info
    }

    fun getLandLandscape(): LandLandscape {
        return getLandscapeView().landLandscape
    }

    fun getSky(): ClassicSkyActor {
        return getLandscapeView().sky
    }

    fun getLandscapeView(): LandscapeView {
        return if (landscapeView != null) landscapeView!! else throw IllegalStateException("Required value was null.")
    }

    fun getViewContainer(): LandscapePart {
        return viewContainer
    }

    fun getViewportHeight(): Int {
        return viewportHeight
    }

    fun getViewportWidth(): Int {
        return viewportWidth
    }

    /**
     * Throws when stage is null or is not a CoreStage.
     */
    val yostage: CoreStage
        get() = stage as CoreStage

    fun hasPendingTasks(): Boolean {
        return pendingTasks!!.size != 0
    }

    fun setProjector(value: DepthScaler) {
        getLandscapeView().projector = value
    }

    fun setPlay(value: Boolean) {
        // A repeated value is ignored. A change calls the controller, then doPlayChange, then
        // playChangeEvent.
        if (playing == value) {
            return
        }
        playing = value
        // Before start, or after disposal, only the flag is recorded, and the controller, hooks
        // and playChangeEvent are not notified.
        if (initialized && !isDisposed) {
            controller!!.setPlay(value)
            doPlayChange(value)
            playChangeEvent.dispatch(null)
        }
    }

    /**
     * Must run on the landscape's thread and before attach. The stage comes from the context
     * before any hook runs, so doInit and controller.init can reach it.
     */
    fun start(context: LandscapeContext, info: LandscapeInfo) {
        threadController.checkThread()
        this.initialized = true
        this.stage = context.getStage()
        this.context = context
        setInfo(info)
        this.localPath = info.localPath
        doInit()
        controller!!.init()
        loadedEvent.dispatch(null)

        val interpolator = ContextInterpolator(context)
        this.controller.add(interpolator)
        contextInterpolator = interpolator
    }

    init {
        setPlay(false)
        controller = RootLandscapeComponent(this)
        viewContainer = LandscapePart("views")
        // contentWatcher acts as a watcher group whose errors go to taskErrorListener for as long
        // as the landscape is not disposed.
        contentWatcher = TaskGroup()
        controller.add(viewContainer)
        name = "landscape"
        contentWatcher.name = "Landscape content watcher"
        contentWatcher.setWatcher(true)
        contentWatcher.onErrorSignal.addListener(taskErrorListener)
    }

    companion object {
        private var globalFlag = false

        fun isGlobalFlagSet(): Boolean {
            return globalFlag
        }
    }
}
