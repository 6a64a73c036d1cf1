/*
 * Runs one frame loop per call to update(): it runs the pending lambdas, updates the manager and
 * the stage transforms, renders the batch, tracks fps, then runs the deferred lambdas and
 * dispatches onFlush, and onRender when needsRender() agrees. Other threads hand in work through
 * runOnGlThread, enqueuePending and enqueueDeferred, which post to threadController instead of
 * touching the queues directly. Until start() detaches it, an idle-timer tick sets renderSkipped,
 * and update() then only dispatches onActivate until isActive is set to false. Subclasses supply
 * createManager, onInit and needsRender, and stage and threadController must be assigned before
 * resize, update or the queue methods run.
 */
package rs.lib.mp.pixi

import app.buffer.GlWrapper
import app.buffer.ShaderPool
import app.buffer.EglContextWrapper
import app.core.Action2
import app.core.Logger
import app.core.TimeUtils
import app.graphics.math.SoundManager
import settings.AppSettings
import app.time.IdleTimer
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

abstract class RenderStage(name: String) {
    @JvmField var onEnterFrame = Signal<Any>()
    @JvmField var onExitFrame = Signal<Any>()
    private val onRender = Signal<Event2>()
    private val onResize = Signal<Any>()
    @JvmField var onActivate = Signal<Any>()
    @JvmField var onFlush = Signal<Any>()
    private val projectionArray = MatrixUtils.identity4()
    private val managerLazy = lazy {
        createManager()
    }
    var glVersion = 2
        private set
    private var frameStartTime = -1L

    private val idleTimerLazy = lazy { IdleTimer(2000L, 1) }
    var maxAnisotropy = 1
        private set
    var maxTextureSize = 0
        private set
    private var updateRequested = false
    @JvmField var viewMatrix: FloatArray? = null
    @JvmField var clipRect: Rectangle? = null

    @JvmField var scale = 1f

    /**
     * A renderer that draws still frames: no animation runs on it.
     */
    @JvmField var isStatic = false

    /**
     * Screen width
     */
    var viewWidth = 0
        private set

    /**
     * Screen height
     */
    var viewHeight = 0
        private set
    var isSorted = false
    var isReady = false

    var isStarted = false
        private set
    private var lastFrameTime = 0L
    private var frameAccumulator = 0
    private var frameCount = 0
    private var frameDuration: Long = 0
    private val pendingQueue = ArrayList<() -> Unit>()
    private val deferredQueue = ArrayList<() -> Unit>()

    /**
     * Number of frames per second
     */
    var frameRate = 50
        set(frameRate) {
            if (field == frameRate) return
            field = frameRate
            // Truncated to whole milliseconds, so 60 gives 16 (1000 / 60 = 16.67).
            frameDuration = (1000f / frameRate).toLong()
        }
    var fps = 0
        private set

    /**
     * Set when the idle timer fires; while set, update() only dispatches [onActivate].
     */
    var renderSkipped = false
    var isActive = false
        set(isActive) {
            // Going inactive clears the skip flag and stops the timer, so the next active update()
            // renders again and restarts the timer.
            if (!isActive) {
                renderSkipped = false
                idleTimer.stop()
            }
            field = isActive
        }
    var glState: EglContextWrapper? = null
    lateinit var stage: Stage
    lateinit var threadController: ThreadController
        protected set
    var soundManager: SoundManager? = null
    private val shaderPool = ShaderPool()
    val shaders: ShaderPool
        get() = shaderPool

    protected lateinit var renderBatch: BatchRenderer

    val manager: Manager
        get() = managerLazy.value

    private val idleTimer: IdleTimer
        get() {
            return idleTimerLazy.value
        }

    private fun getIsOnRenderThread(): Boolean {
        return threadController.isOwnerThread()
    }

    val isContextValid: Boolean
        get() {
            val checkContext = AppSettings.DeviceType.isContextCheckEnabled
            // When the device setting enables the check, glState must already be set, or
            // checkNotNull throws.
            return if (checkContext) {
                val glState = checkNotNull(glState)
                !glState.isNoContext()
            } else {
                true
            }
        }
    val isUpdateRequested: Boolean
        get() = updateRequested
    val lastQuadCount: Int
        get() = renderBatch.getLastQuadCount()
    val objectCount: Int
        get() = renderBatch.getLastFlushCount()
    val memoryMb: Double
        get() = manager.memoryUsage() / 1024 / 1024.toDouble()
    @JvmField var name: String = name
    val resizeEvent: Signal<Any>
        get() = onResize
    val renderEvent: Signal<Event2>
        get() = onRender
    val projectionMatrix: FloatArray
        get() = projectionArray

    fun drawObject(dob: DisplayObject) {
        val batch = renderBatch
        // The batch is flushed even when the object is not drawn.
        if (dob.isWorldVisible) batch.drawObject(dob)
        batch.flush()
    }

    abstract fun createManager(): Manager

    abstract fun onInit()

    fun flushManager() {
        managerLazy.value.flush()
    }

    fun resize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        val m = projectionArray
        // Orthographic mapping from pixels to clip space with y flipped. For width 800, m[0] is
        // 0.0025, so x = 400 gives 400 * 0.0025 - 1 = 0, the centre. y = 0 maps to +1 and y =
        // height maps to -1.
        m[0] = 2f / width
        m[5] = -2f / height
        m[12] = -1f
        m[13] = 1f
        stage.setSize(width, height)
        GlWrapper.viewport(0, 0, width, height)
        onResize.dispatch(null)
    }

    fun requestUpdate() {
        updateRequested = true
    }

    fun clearUpdateRequest() {
        updateRequested = false
    }

    fun runOnGlThread(lambda: () -> Unit) {
        // The lambda runs at once only on the owner thread with a usable context. Even on the
        // owner thread, an invalid context sends it to the pending queue, which update() runs
        // before rendering.
        if (getIsOnRenderThread() && isContextValid) {
            lambda()
        } else {
            threadController.post {
                pendingQueue.add(lambda)
            }
        }
    }

    fun enqueueDeferred(lambda: () -> Unit) {
        // Deferred lambdas run after the render pass. Pending lambdas run before it.
        threadController.post {
            deferredQueue.add(lambda)
        }
    }

    fun enqueuePending(lambda: () -> Unit) {
        threadController.post {
            pendingQueue.add(lambda)
        }
    }

    fun postRunnable(runnable: Action2) {
        enqueueDeferred { runnable.run() }
    }

    abstract fun needsRender(): Boolean

    protected fun initGlCapabilities() {
        val tmp1 = FloatArray(1)
        val tmp2 = IntArray(1)

        val extensions = checkNotNull(GlWrapper.getString(GlWrapper.extensions()))

        // Without the extension, maxAnisotropy is 0. With it, the value is capped at 8.
        if (extensions.contains("filter_anisotropic")) {
            GlWrapper.getFloatv(GlWrapper.maxTextureMaxAnisotropy(), tmp1)
            maxAnisotropy = min(tmp1[0].toInt(), 8)
        } else {
            maxAnisotropy = 0
        }

        GlWrapper.getIntegerv(GlWrapper.maxTextureSize(), tmp2)
        maxTextureSize = tmp2[0]
        val version = GlWrapper.getString(GlWrapper.version())
        // Throws if the driver returns no version string. Any version string other than OpenGL ES
        // 3.x counts as 2.
        glVersion = if (version!!.contains("OpenGL ES 3.")) 3 else 2
        Logger.info("glVersion=$glVersion")
    }

    fun checkGlThread(from: String) {
        if (!getIsOnRenderThread()) {
            throw RuntimeException("$from Wrong GL thread")
        }
    }

    private val frameListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            renderSkipped = true
        }
    }

    init {
        // The listener is attached on the background thread; start() removes it on the same
        // thread, so the removal always follows the add.
        TimeUtils.getBackgroundThread().post {
            idleTimer.onTick.addListener(frameListener)
        }
    }

    open fun start() {
        isStarted = true
        TimeUtils.getBackgroundThread().post {
            // Once started, idle-timer ticks no longer set renderSkipped.
            idleTimer.onTick.removeListener(frameListener)
        }
        shaderPool.clear()
    }

    fun update() {
        if (threadController.isDisposed()) return
        val active = isActive
        // The timer is restarted only while it is stopped, so repeated updates do not push its
        // deadline back.
        if (active && !renderSkipped && !idleTimer.isRunning) {
            idleTimer.reset()
            idleTimer.start()
        }

        if (renderSkipped) {
            onActivate.dispatch(null)
            return
        }
        // Only the n lambdas present on entry are run. subList(0, n).clear() then removes exactly
        // those, so any lambda added while they run stays for the next frame.
        var task = pendingQueue
        var n = task.size
        if (n != 0) {
            for (i in 0 until n) {
                task[i].invoke()
            }
            task.subList(0, n).clear()
        }
        val stage = checkNotNull(stage)
        val manager = manager
        manager.update()
        stage.updateTransform()
        renderBatch.render()

        val now = 0L
        val t = TimeUtils.currentTimeMillis()

        // The first frame only records a timestamp. A negative elapsed time is counted as 0. With
        // 20 ms frames the window passes 1000 ms every 50 frames, so fps settles at 50. The first
        // window reads 49, because the frame that crosses 1000 is counted into the next window.
        if (lastFrameTime == 0L) {
            lastFrameTime = t
        } else {
            var count = t - lastFrameTime
            if (count < 0) count = now
            lastFrameTime = t
            frameAccumulator += count.toInt()
            if (frameAccumulator >= 1000) {
                fps = frameCount
                frameCount = 0
                frameAccumulator = 0
            }
            frameCount++
        }
        threadController.deferrer.scheduleApply()
        // Same run-then-remove-n rule as the pending queue.
        task = deferredQueue
        n = task.size
        if (n != 0) {
            for (i in 0 until n) {
                task[i].invoke()
            }
            task.subList(0, n).clear()
        }
        onFlush.dispatch(null)
        // onFlush fires every processed frame, but onRender fires only when the subclass says a
        // render is needed.
        if (this.needsRender()) {
            onRender.dispatch(null)
        }
    }

    fun onStart() {}

    companion object
}
