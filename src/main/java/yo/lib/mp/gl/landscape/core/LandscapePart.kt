/*
 * Models one node in a tree of landscape parts, each binding a display object found by path in its
 * parent's container or created when the path is missing. The lifecycle runs init, then start,
 * then attach, then detach and dispose, and each public step walks the children. add() brings a
 * new child up to its parent's current state. init builds an optional preload task, and a part
 * attaches only once that task has finished, joining a parent that is already attached. While
 * attached, the bound object is offset by parallax from its recorded initial location, using a
 * distance inherited from the nearest ancestor that sets one.
 */
package yo.lib.mp.gl.landscape.core

import app.core.CrashReporter
import app.core.Logger
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.util.FadeMath
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TimeoutTask
import app.graphics.math.SoundManager
import yo.lib.mp.gl.core.CoreStage

/**
 * Subclasses override the protected do* hooks, while the public methods keep the state flags and
 * walk the children. When landscape is null here, init() takes it from the parent, so such a part
 * must be added to a parent before init.
 */
open class LandscapePart @JvmOverloads constructor(
    landscape: Landscape?,
    @JvmField protected var path: String?,
    private val anchor: String? = null,
) {
    /**
     * Used for parts that receive their landscape from the parent in init().
     */
    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    @JvmField
    var parent: LandscapePart? = null
    /**
     * Assigned at the latest in init(), either from the constructor or from the parent.
     */
    lateinit var landscape: Landscape
    lateinit var context: LandscapeContext
    @JvmField
    var dob: DisplayObject? = null
    @JvmField
    protected var createdDob: DisplayObject? = null
    private var preloadTask: Task2? = null
    @JvmField
    var name: String? = null
    private var isInitialized = false
    @JvmField
    var isStarted = false
    @JvmField
    var isAttached = false
    /**
     * True when nothing was found at the path, or when the found object is a container with no
     * children that is not a Bitmap2.
     */
    var isEmpty = false
        private set
    var isPreloaded = false
        private set
    /**
     * Memo for isParallaxSetInDescendant, filled on its first read.
     */
    private var _isParallaxSetInDescendant = false
    private var isParallaxSetInDescendantValid = false
    @JvmField
    var isDisposed = false
    /**
     * When true and the found object is not a container, doAttachDob wraps it in a new container.
     */
    @JvmField
    var wantContainer = false
    @JvmField
    var onDetach = Signal<Any?>()
    /**
     * Set by opened(), so that a later attachShallow passes opened() on to the children.
     */
    private var wasOpened = false

    /**
     * Throws when neither this part nor an ancestor provides a view.
     */
    val view: LandscapeView by lazy {
        checkNotNull(viewOrNull)
    }

    /**
     * Lazy caches even a null result, so reading this before the parent is set fixes it at null
     * for good.
     */
    open val viewOrNull: LandscapeView? by lazy {
        parent?.viewOrNull
    }

    @JvmField
    var children = ArrayList<LandscapePart>()
    /**
     * -1 means no timeout; any other value makes requestCompositePreloadTask wrap the task in a
     * TimeoutTask.
     */
    private var preloadTaskTimeoutMs: Long = -1

    /**
     * When set, the vertical parallax offset is calculated for this distance instead of the dob's parallax distance.
     */
    @JvmField
    protected var yParallaxDistance = Float.NaN

    /**
     * When set, the dob is stretched vertically by the difference between the parallax offset for this distance
     * and the vertical parallax offset.
     */
    private var nearParallaxDistance = Float.NaN

    /**
     * Position of the created dob in vector units, NaN leaves the coordinate unchanged.
     */
    @JvmField
    var vectorX = Float.NaN

    @JvmField
    var vectorY = Float.NaN
    /**
     * Derived from pseudoZ divided by the projector factor; doAttachDob multiplies it back to set
     * the dob's pseudoZ.
     */
    private var distance = Float.NaN
    /**
     * Stored by setPseudoZ and turned into a distance in attach(), when a view's projector is
     * available.
     */
    private var pseudoZ = Float.NaN

    private var isVisible = true
    /**
     * Throws when the landscape has no stage.
     */
    val stage: Stage
        get() {
            return checkNotNull(landscape.stage)
        }
    val renderer: RenderStage
        get() {
            return context.renderer
        }

    val yostage: CoreStage
        get() {
            return landscape.yostage
        }

    /**
     * Base for parallax offsets, recorded at attach and restored on detach, so that the next
     * attach records the same base and not an offset position.
     */
    private var initialLocation: Point2? = null

    /**
     * Used for object vertical stretch when parallax moves the part
     */
    private var initialHeight = 0f
    /**
     * Cache for requestDobParallaxDistance, cleared by resetDobParallaxDistance when an ancestor's
     * parallaxDistance changes.
     */
    private var isDobParallaxDistanceValid = false
    private var dobParallaxDistance = Float.NaN

    /**
     * When false, attach() neither attaches the content nor the children,
     * and the container has to be set with setContainer().
     */
    @JvmField
    protected var isAutoContentContainer = true

    /**
     * In automatic mode the search goes customContainer, then the own dob, then the parent's
     * container, recursing upward; a result that is not a container throws. In manual mode only
     * customContainer counts.
     */
    val container: DisplayObjectContainer
        get() {
            val autoContainer = isAutoContentContainer
            var container: DisplayObject?
            val result: DisplayObjectContainer?
            if (autoContainer) {
                container = customContainer
                if (container == null) {
                    container = dob
                }
                if (container == null) {
                    container = checkNotNull(parent).container
                }
                result = container as? DisplayObjectContainer
                if (result == null) {
                    throw IllegalStateException()
                }
                return result
            } else {
                container = customContainer
                if (container == null) {
                    // Records the landscape id with the crash reporter before throwing, so the
                    // report shows which landscape failed.
                    CrashReporter.setStringKey("landscape", this.landscape.getInfo()?.id)
                    throw IllegalStateException("container is null unexpectedly, this=${this}")
                }
                return container
            }
        }
    @JvmField
    protected var customContainer: DisplayObjectContainer? = null

    /**
     * Assigns only when a landscape was given, which lets init() test the lateinit and inherit it
     * otherwise.
     */
    init {
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    /**
     * A non-null dob means the part is already bound, so the existing one is kept and the error is
     * logged.
     */
    private fun attachDob() {
        val ob = dob
        if (ob != null) {
            Logger.severe("LandscapePart.attachDob(), sprite is already attached, this=${this}")
            return
        }
        doAttachDob()
    }

    /**
     * Binds the dob and runs doAttach without content or children; attach() and start() both build
     * on it. If this part was opened earlier, each child receives opened() here.
     */
    private fun attachShallow() {
        if (this.isAttached) {
            Logger.severe("LandscapePart.attachShallow(), second call")
            return
        }

        // A missing parent is only reported here; doAttachDob then fails on checkNotNull when the
        // part has a path.
        if (parent == null) {
            CrashReporter.setStringKey("this", this.toString())
            CrashReporter.recordException(IllegalStateException("parent is null"))
        }
        isAttached = true
        attachDob()
        doAttach()
        for (child in children) {
            if (wasOpened) {
                child.opened()
            }
        }
    }

    /**
     * Moves the dob back to its initial location so that parallax offsets do not pile up across
     * attaches. Found objects stay in the display tree, since doDetachDob removes only createdDob.
     */
    private fun detachDob() {
        val ob = checkNotNull(dob)

        doDetachDob()

        val initialLocation = this.initialLocation
        if (initialLocation != null) {
            ob.x = initialLocation.x
            ob.y = initialLocation.y
        }
        dob = null
    }

    /**
     * Hides the object at this part's path in the parent container, so stage content of an
     * invisible part does not show.
     */
    private fun hideStageDob() {
        val path = path ?: return
        val parentContainer = checkNotNull(parent).container
        val ob = DisplayUtil.getChildByPath(parentContainer, path)
        ob?.isVisible = false
    }

    /**
     * Reuses the existing Point2 instead of allocating a new one.
     */
    private fun setInitialLocation(x: Float, y: Float) {
        var initialLocation: Point2? = initialLocation
        if (initialLocation != null) {
            initialLocation.x = x
            initialLocation.y = y
            return
        }

        initialLocation = Point2(x, y)
        this.initialLocation = initialLocation
    }

    /**
     * doStart runs before isStarted is set, without starting the children.
     */
    private fun startShallow() {
        if (isStarted) {
            Logger.severe("LandscapePart.startShallow(), second time call")
            return
        }
        doStart()
        isStarted = true
    }

    fun add(child: LandscapePart) {
        add(-1, child)
    }

    /**
     * An index of -1 appends. A child that already has a parent is first removed there, which
     * detaches it. It then catches up in order with init, start and attach. If start already
     * joined this attached parent, isAttached is true and attach() is skipped. A child still
     * preloading attaches later from its preload handler in init.
     */
    fun add(i: Int, child: LandscapePart) {
        child.parent?.remove(child)
        if (i != -1) {
            children.add(i, child)
        } else {
            children.add(child)
        }
        child.parent = this
        if (isInitialized && !child.isInitialized) {
            child.init()
        }
        if (isStarted && !child.isStarted) {
            child.start()
        }
        if (isAttached && !child.isAttached && child.isPreloaded) {
            child.attach()
        }
    }

    /**
     * Runs only the shallow start, not the children's start, and rejects a second attach after
     * that. The order is pseudoZ to distance, shallow attach, content and children, doAfterAttach,
     * then layout.
     */
    open fun attach() {
        if (parent == null) {
            CrashReporter.setStringKey("this", this.toString())
            CrashReporter.recordException(IllegalStateException("parent is null"))
        }

        if (!this.isStarted) {
            startShallow()
        }
        if (this.isAttached) {
            Logger.severe("LandscapePart.attach(), second call")
            return
        }

        // Example: pseudoZ 300 with factor 1.5 gives distance 200, and doAttachDob sets
        // dob.pseudoZ to 200 × 1.5 = 300 when the view is ready.
        if (!pseudoZ.isNaN()) {
            setDistance(pseudoZ / view.projector.factor)
        }

        attachShallow()

        // With a manual container, setContainer performs these steps once the container arrives.
        if (isAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }

        doAfterAttach()
        layout()
    }

    /**
     * Visible children attach only once preloaded; hidden children get their stage object hidden
     * instead.
     */
    protected fun attachChildren() {
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.getVisible()) {
                if (!child.isAttached && child.isPreloaded) {
                    child.attach()
                }
            } else {
                child.hideStageDob()
            }
        }
    }

    /**
     * Throws when no part on the way up builds an object for the key.
     */
    fun buildDobForKey(key: String?): DisplayObject {
        val ob = buildDobForKeyOrNull(key)
        return checkNotNull(ob)
    }

    /**
     * Override and call the super method if your search mechanics fails.
     */
    open fun buildDobForKeyOrNull(key: String?): DisplayObject? {
        return checkNotNull(parent).buildDobForKeyOrNull(key)
    }

    /**
     * Clears the flag first, then detaches children, fires onDetach, runs doDetach and finally
     * releases the dob.
     */
    open fun detach() {
        if (!isAttached) {
            Logger.severe("LandscapePart.detach(), part is not attached")
            return
        }
        isAttached = false

        detachChildren()
        onDetach.dispatch(null)
        doDetach()

        if (dob != null) detachDob()
    }

    /**
     * Iterates over a copy, so handlers running during a child's detach can change children
     * without breaking the loop.
     */
    protected fun detachChildren() {
        val count = children.size
        val array = ArrayList<LandscapePart>(count)
        for (i in 0 until count) array.add(children[i])
        for (child in array) {
            if (child.isAttached) {
                child.detach()
            }
        }
    }

    /**
     * Each child's dispose removes it from this part through remove(). This part then leaves its
     * own parent and is marked disposed.
     */
    open fun dispose() {
        if (isAttached) detach()
        removeAll()
        doDispose()
        val parent = parent
        if (parent != null) {
            parent.remove(this)
            this.parent = null
        }
        isDisposed = true
    }

    protected open fun doAfterAttach() {
        // abstract
    }

    protected open fun doAttach() {
        // abstract
    }

    /**
     * Only the first "/" splits the path: the segment before it is looked up with getChildByPath
     * and must be a container, and the rest is a direct child name. Example: "sky/sun" gives the
     * container "sky" and the child "sun".
     */
    protected open fun doAttachDob() {
        val path = path ?: return // this part has no path
        var parent = checkNotNull(parent?.container)
        val pathRest: String
        if (path.indexOf("/") != -1) {
            pathRest = path.substring(path.indexOf("/") + 1)
            val pathStart = path.substring(0, path.indexOf("/"))
            val dob = DisplayUtil.getChildByPath(parent, pathStart)
            if (dob !is DisplayObjectContainer) {
                Logger.severe("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            parent = dob
        } else {
            pathRest = path
        }

        var dob = parent.getChildByNameOrNull(pathRest)
        val view = viewOrNull
        isEmpty = dob == null

        // Falls back to 1 when there is no view or it is not ready, so pseudoZ then equals the
        // distance.
        val pixelsPerMeter = if (view != null && view.isReady) view.projector.factor else 1f

        if (dob != null) {
            // The wrapper takes the position and name of the found object, which moves to 0,0
            // under WRAPPED_CONTENT_NAME. Index j is read before the move, so the wrapper keeps
            // the original drawing order.
            if (dob !is DisplayObjectContainer && wantContainer) {
                val contentContainer = DisplayObjectContainer()
                contentContainer.x = dob.x
                contentContainer.y = dob.y
                contentContainer.name = dob.name
                if (dob is DisplayObjectContainer) {
                    contentContainer.setInteractive(dob.isInteractive())
                }
                val j = parent.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = WRAPPED_CONTENT_NAME
                contentContainer.addChild(dob)

                parent.addChildAt(contentContainer, j)
                dob = contentContainer
            }

            // Recomputed after a possible wrap, because the wrapper is never empty.
            isEmpty = dob is DisplayObjectContainer && dob !is Bitmap2 && dob.children.size == 0
            dob.isVisible = true
            if (!getDistance().isNaN()) dob.pseudoZ = getDistance() * pixelsPerMeter
            this.dob = dob
        } else {
            // Reuses the object from an earlier attach, so doCreateDob must not return null on the
            // first call.
            val createdDob = createdDob ?: run {
                val createdDob = checkNotNull(doCreateDob())
                this.createdDob = createdDob
                createdDob
            }

            if (!getDistance().isNaN()) createdDob.pseudoZ = getDistance() * pixelsPerMeter
            this.dob = createdDob

            if (!getDistance().isNaN()) createdDob.pseudoZ = getDistance() * pixelsPerMeter

            // Example: vectorX 10 with vectorScale 2 places the object at x 20; NaN keeps the
            // current coordinate.
            if (view != null) {
                val vectorScale = view.vectorScale
                if (!vectorX.isNaN()) createdDob.x = vectorX * vectorScale
                if (!vectorY.isNaN()) createdDob.y = vectorY * vectorScale
            }

            createdDob.name = pathRest
            val anchor = anchor
            // With no anchor the object goes on top, and ANCHOR_FIRST puts it at the bottom. Any
            // other anchor inserts it just below the named sibling. Example: [a,b,c] with anchor
            // "b" gives [a,new,b,c], and a missing anchor uses index 2, giving [a,b,new,c].
            if (anchor == null) {
                parent.addChild(createdDob)
            } else {
                if (anchor == ANCHOR_FIRST) {
                    parent.addChildAt(createdDob, 0)
                } else {
                    var i = parent.children.size - 1
                    val anchorOb = parent.getChildByNameOrNull(anchor)
                    if (anchorOb == null) {
                        Logger.severe("LandscapePart.doAttachDob(), anchor not found, path=${path}, anchor=${anchor}")
                    } else {
                        i = parent.children.indexOf(anchorOb)
                        if (i == -1) {
                            Logger.severe("LandscapePart, anchorIndex = -1, path=${path}, anchor=${anchor}")
                            i = parent.children.size - 1
                        }
                    }

                    parent.addChildAt(createdDob, i)
                }
            }
        }
        // Recorded after final placement; it is the base for doReflectParallax.
        val ob = checkNotNull(this.dob)
        setInitialLocation(ob.x, ob.y)
        initialHeight = DisplayUtil.getHeightOf(ob)
    }

    protected open fun doCreateDob(): DisplayObject? {
        return DisplayObjectContainer()
    }

    protected open fun doContentAttach() {
        // abstract
    }

    protected open fun doContentDetach() {
        // abstract
    }

    /**
     * Returning null marks the part preloaded at once in init().
     */
    protected open fun doCreatePreloadTask(): Task2? {
        // abstract
        // must return null when there is no preload task
        return null
    }

    protected open fun doDetach() {
        // abstract
    }

    /**
     * Only a created object is taken off the display tree; objects found by path remain.
     */
    protected open fun doDetachDob() {
        val createdDob = createdDob ?: return
        createdDob.parent?.removeChild(createdDob)
    }

    protected open fun doDispose() {
        // abstract
    }

    protected open fun doHalfDayTick() {
        // override if needed
    }

    protected open fun doInit() {
        // abstract
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // override if needed
    }

    protected open fun doLayout() {
        // abstract
    }

    protected open fun doOpened() {
        // abstract
    }

    protected open fun doPlay(value: Boolean) {
        // abstract
    }

    /**
     * x uses the inherited parallax distance and y uses yParallaxDistance when set. Without an
     * initial location the offset itself becomes the position. When nearParallaxDistance is set,
     * scaleY stretches the object by the extra near offset. Example: initialHeight 100, dy 10 and
     * a near offset y of 30 give scaleY (30 − 10 + 100) / 100 = 1.2.
     */
    protected open fun doReflectParallax() {
        val ob = dob ?: return
        val parallaxDistance = requestDobParallaxDistance()
        var offset: Point2 = view.getParallaxOffset(parallaxDistance)
        val initialLocation = initialLocation ?: kotlin.run {
            ob.x = offset.x
            ob.y = offset.y
            return
        }
        ob.x = initialLocation.x + offset.x
        var parallaxDistance1 = yParallaxDistance
        if (!parallaxDistance1.isNaN()) offset = view.getParallaxOffset(parallaxDistance1)
        ob.y = initialLocation.y + offset.y
        val dy = offset.y
        parallaxDistance1 = nearParallaxDistance
        if (parallaxDistance1.isNaN()) return
        offset = view.getParallaxOffset(parallaxDistance1)
        ob.scaleY = (offset.y - dy + initialHeight) / initialHeight
    }

    open fun getDistance(): Float {
        return distance
    }

    /**
     * Returns true if this part or one of its ancestors has a custom container
     */
    open val hasCustomContainer: Boolean
        get() {
            if (customContainer != null) return true
            if (!checkNotNull(parent).hasCustomContainer) {
                return false
            }
            return true
        }

    /**
     * Part can calculate it's own parallax effect distance, other parts are inherit it from the closest parent.
     */
    open var parallaxDistance: Float = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            resetDobParallaxDistance(this)
        }

    protected fun getPreloadTask(): Task2? {
        return preloadTask
    }

    protected fun getPreloadTaskTimeoutMs(): Long {
        return preloadTaskTimeoutMs
    }

    val soundManager: SoundManager
        get() {
            return landscape.context.soundManager
        }

    open val vectorScale: Float
        get() {
            return view.vectorScale
        }

    fun getVisible(): Boolean {
        return isVisible
    }

    /**
     * Reaches every child, attached or not.
     */
    fun halfDayTick() {
        doHalfDayTick()
        for (i in 0 until children.size) {
            children[i].halfDayTick()
        }
    }

    /**
     * Fails on a second call. Children are initialized before this part's preload task is created.
     * Without a task the part is preloaded at once; with one, the finish handler marks it
     * preloaded and attaches it if the parent is attached, it is visible and it is not yet
     * attached.
     */
    fun init() {
        check(!isInitialized) { "init() called for the second time" }
        if (!::landscape.isInitialized) {
            val parent = checkNotNull(parent)
            landscape = parent.landscape
        }
        isInitialized = true
        context = landscape.context
        doInit()
        for (i in 0 until children.size) {
            val child = children[i]
            if (!child.isInitialized) {
                child.init()
            }
        }
        val preloadTask = doCreatePreloadTask()
        this.preloadTask = preloadTask
        if (preloadTask == null) {
            isPreloaded = true
        }
        if (preloadTask != null) {
            if (!preloadTask.hasName()) {
                // Gives unnamed tasks a name that carries the path, for logs.
                preloadTask.name = "LandscapePart.preloadTask, path=${path}"
            }
            // once preloaded, the part joins an already attached parent
            preloadTask.onFinishSignal.add {
                isPreloaded = true
                val parent = parent ?: return@add
                if (parent.isAttached && isVisible && !isAttached) {
                    attach()
                }
            }
        }
    }

    /**
     * True when any descendant sets its own parallaxDistance; cached after the first read.
     */
    val isParallaxSetInDescendant: Boolean
        get() {
            if (isParallaxSetInDescendantValid) {
                return _isParallaxSetInDescendant
            }
            var result = children.any { !it.parallaxDistance.isNaN() || it.isParallaxSetInDescendant }
            _isParallaxSetInDescendant = result
            isParallaxSetInDescendantValid = true
            return result
        }

    open val isPlay: Boolean
        get() {
            return landscape.isPlay()
        }

    /**
     * A detached part skips the hook, and so does its whole subtree.
     */
    fun landscapeContextChange(delta: LandscapeContextDelta) {
        if (!isAttached) return
        doLandscapeContextChange(delta)
        for (i in 0 until children.size) {
            children[i].landscapeContextChange(delta)
        }
    }

    /**
     * Does nothing before start; only attached, visible children lay out.
     */
    fun layout() {
        if (!isStarted) return
        doLayout()
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.isAttached && child.getVisible()) {
                child.layout()
            }
        }
    }

    /**
     * Children that are not attached skip it, and attachShallow passes it on later through
     * wasOpened.
     */
    fun opened() {
        doOpened()
        for (child in children) {
            if (child.isAttached) child.opened()
        }

        wasOpened = true
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Ignores parts whose parent is another node. The child is detached before removal, and a
     * child still attached afterwards is reported.
     */
    fun remove(child: LandscapePart) {
        if (child.parent != this) return

        if (child.isAttached) child.detach()

        val i = children.indexOf(child)
        if (i != -1) {
            children.removeAt(i)
        } else {
            Logger.severe("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null

        if (child.isAttached) {
            CrashReporter.setStringKey("child", child.toString())
            CrashReporter.recordException(IllegalStateException("child is attached after removal"))
        }
    }

    /**
     * Each dispose removes children[0] from this list through remove(). The counter stops the loop
     * after about 1000 passes if a dispose leaves its child in place.
     */
    fun removeAll() {
        var i = 1000
        while (children.size != 0) {
            children[0].dispose()
            i--
            if (i < 0) {
                Logger.severe("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    /**
     * The CompositeTask is created on the first descendant that has a task, with this part's own
     * task added first. Example: no own task and two children with tasks give a composite of two;
     * an own task and no child tasks return the own task.
     */
    fun requestCompositePreloadTask(): Task2? {
        var preloadTask = preloadTask
        var c: CompositeTask? = null
        for (i in 0 until children.size) {
            val t = children[i].requestCompositePreloadTask()
            if (t == null) continue
            if (c == null) {
                c = CompositeTask()
                c!!.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=${this}"
                if (preloadTask != null) c.add(preloadTask)
                preloadTask = c
            }
            c.add(t)
        }
        if (preloadTaskTimeoutMs != -1L && preloadTask != null) {
            return TimeoutTask(preloadTaskTimeoutMs, preloadTask)
        }
        return preloadTask
    }

    /**
     * Walks up until a part sets a distance or the landscape controller is reached; the controller
     * itself gets NaN. The result, possibly the controller's value, is cached on this part.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (isDobParallaxDistanceValid) {
            return dobParallaxDistance
        }

        var p: LandscapePart = this
        val root = landscape.controller
        if (p == root) return Float.NaN
        var d = parallaxDistance
        while (d.isNaN() && p != root) {
            p = checkNotNull(p.parent)
            d = p.parallaxDistance
        }

        dobParallaxDistance = d
        isDobParallaxDistanceValid = true
        return d
    }

    fun requireParent(): LandscapePart {
        return checkNotNull(parent)
    }

    /**
     * Replacing a container first detaches children and content from the old one. New content
     * attaches only while attached and when the new container already has children.
     */
    fun setContainer(ob: DisplayObjectContainer) {
        if (customContainer == ob) return
        if (customContainer != null) {
            detachChildren()
            doContentDetach()
        }
        customContainer = ob
        if (!isAttached || ob.children.size == 0) return
        doContentAttach()
        attachChildren()
    }

    /**
     * FadeMath.isEqual decides equality; the new distance reaches the dob's pseudoZ only at the
     * next attach.
     */
    open fun setDistance(value: Float) {
        if (FadeMath.isEqual(distance, value)) return
        distance = value
    }

    /**
     * A null object is reported, not thrown, and the "ground" color key is used.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, atmosphereTransparency: Float) {
        if (ob == null) {
            CrashReporter.recordException(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, atmosphereTransparency, "ground")
    }

    /**
     * The context fills the transform's color array from the transparency and key before it is
     * applied.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject, atmosphereTransparency: Float, colorKey: String?) {
        val ct = ob.requestColorTransform()
        context.fillColorArray(ct, atmosphereTransparency, colorKey)
        ob.applyColorTransform()
    }

    /**
     * Children that are not attached are skipped.
     */
    open fun setPlay(value: Boolean) {
        doPlay(value)
        for (i in 0 until children.size) {
            val o = children[i]
            if (!o.isAttached) continue
            o.setPlay(value)
        }
    }

    protected fun setPreloadTask(value: Task2?) {
        preloadTask = value
    }

    protected fun setPreloadTaskTimeoutMs(value: Long) {
        preloadTaskTimeoutMs = value
    }

    /**
     * The value is always stored; when attached it is converted at once, and a NaN factor fails
     * the check.
     */
    fun setPseudoZ(value: Float) {
        pseudoZ = value
        if (!isAttached) return
        val pixelsPerMeter = view.projector.factor
        check(!pixelsPerMeter.isNaN()) { "LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=${path}" }
        setDistance(pseudoZ / pixelsPerMeter)
    }

    /**
     * Showing attaches only if the parent is attached and the part is preloaded; otherwise the
     * preload handler or the parent's attach does it later. Hiding detaches and hides the stage
     * object.
     */
    fun setVisible(value: Boolean) {
        if (isVisible == value) return

        isVisible = value
        if (isVisible) {
            if (checkNotNull(parent).isAttached && isPreloaded) {
                attach()
            }
        } else if (isAttached) {
            detach()
            hideStageDob()
        }
    }

    /**
     * Depth-first, stopping at the first part whose doSpecialEvent returns true, whether attached
     * or not.
     */
    fun specialEvent(e: String?): Boolean {
        if (doSpecialEvent(e)) return true

        for (i in 0 until children.size) {
            if (children[i].specialEvent(e)) return true
        }

        return false
    }

    protected open fun doStart() {
        // override if needed
    }

    protected open fun doSpecialEvent(e: String?): Boolean {
        // override if needed
        return false
    }

    /**
     * When the parent is already attached, the shallow attach and then the content run before the
     * children start, as in attach(), and doAfterAttach runs after them.
     */
    fun start() {
        if (isStarted) {
            Logger.severe("LandscapePart.start(), second time call")
            return
        }
        startShallow()

        // attachShallow sets isAttached, so children started below see this part attached and join
        // it too.
        val parent = checkNotNull(parent)
        // A part still preloading joins its attached parent when the preload finishes (see init).
        val joinParent = parent.isAttached && isPreloaded

        if (joinParent) {
            if (isVisible) {
                attachShallow()
                doContentAttach()
            } else hideStageDob()
        }

        for (i in 0 until children.size) {
            val child = children[i]
            if (!child.isStarted) child.start()
        }

        if (joinParent) {
            doAfterAttach()
        }
    }

    /**
     * Adds the name when set; logs and crash keys use this text.
     */
    override fun toString(): String {
        if (name != null) {
            return "${super.toString()}, name=${name}"
        } else {
            return super.toString()
        }
    }

    companion object {

        /**
         * Anchor value that puts the created object at index 0, below its siblings.
         */
        const val ANCHOR_FIRST = "#first"

        /**
         * Name given to an object after it is wrapped in a new container.
         */
        const val WRAPPED_CONTENT_NAME = "content"

        /**
         * Recurses only into children that inherit their distance and hold a cached value;
         * children with their own distance keep theirs.
         */
        private fun resetDobParallaxDistance(part: LandscapePart) {
            part.dobParallaxDistance = Float.NaN
            part.isDobParallaxDistanceValid = false
            val children = part.children
            for (i in 0 until children.size) {
                val child = children.get(i)
                if (child.parallaxDistance.isNaN() && child.isDobParallaxDistanceValid) {
                    resetDobParallaxDistance(child)
                }
            }
        }
    }
}
