package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import app.core.TimeUtils
import app.layout2.RowLayout
import app.ui.skins.DefaultUiSkin
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.ui.LayoutContainer
import yo.lib.gl.stage.YoGLSurfaceView
import yo.lib.mp.gl.core.CoreStage

/**
 * Base GL surface view that preloads GL resources in a task group, optionally builds a HUD of
 * buttons once a UI atlas is loaded, and keeps per-frame renderer stats for an optional on-screen
 * monitor.
 */
@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
    /**
     * Kept so doDispose can cancel the preload if it is still running.
     */
    private var glPreloadTask: TaskGroup? = null
    /**
     * Set only when the preload group finishes successfully; doDispose relies on it to know
     * whether the resize listener was added.
     */
    protected var isGlPreloaded = false
    /**
     * Non-null only after preloadXhdpiUiAtlasTask runs; its presence decides whether the HUD is
     * built and whether doLayout positions anything.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    /**
     * Assigned only in doCreateHud, which runs only when uiAtlasTask is set, so doLayout's null
     * check on uiAtlasTask guards this lateinit.
     */
    private lateinit var buttonContainer: LayoutContainer
    protected var monitorTextView: TextView? = null
    protected val charArray = CharArray(128)
    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0

    /**
     * The frame callback is registered and the subclass adds its tasks before start(), so every
     * task joins the group before it runs.
     */
    override fun doGlSurfaceCreated() {
        val glPreloadTask = TaskGroup().also { glPreloadTask = it }
        renderer.onFrame.addFunction(::onDrawFrame)

        glPreloadTask.name = "glPreload"
        glPreloadTask.onFinishCallbackFun = ::onGlPreloadFinish
        doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    protected abstract fun doGlSurfaceCreated(glLoadTask: TaskGroup)

    /**
     * Loads the "ui" atlas with variant 3 and a filter equal to the density scale of bucket 3
     * times 512, truncated to an int.
     */
    protected fun preloadXhdpiUiAtlasTask(glPreloadTask: TaskGroup) {
        val task = TextureAtlasLoadTask(renderer, "ui", 2)
        task.variant = 3
        task.filter = (DensityBuckets.INSTANCE.getScale(3) * 512).toInt()
        glPreloadTask.add(task)
        uiAtlasTask = task
    }

    /**
     * Used memory is total heap minus free heap in MB, and max heap is the limit; values are cut
     * to two decimals with floor(x*100)/100, so 123.456 becomes 123.45.
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val cl = StringBuilder()
        cl.setLength(0)
        cl.append("FPS: ").append(lastFps).append("\n")
        val memFreeMB = java.lang.Runtime.getRuntime().totalMemory() / 1048576.0 - java.lang.Runtime.getRuntime().freeMemory() / 1048576.0
        val memTotalMB = java.lang.Runtime.getRuntime().maxMemory() / 1048576.0

        cl.append("Memory: ")
            .append(Math.floor(memFreeMB * 100.0) / 100f)
            .append("/")
            .append(Math.floor(memTotalMB * 100.0) / 100)
            .append(" MB")
        return cl
    }

    /**
     * Adds draw and quad counts and renderer texture memory; Total is renderer memory plus the
     * floored total JVM heap in MB.
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val cl = StringBuilder()
        cl.setLength(0)
        cl.append("FPS: ").append(lastFps).append("\n")
            .append("Draw count: ").append(lastDrawCount).append("\n")
            .append("Quad count: ").append(lastTotalQuadCount).append("\n")
        val memFreeMB = java.lang.Runtime.getRuntime().totalMemory() / 1048576.0 - java.lang.Runtime.getRuntime().freeMemory() / 1048576.0
        val memTotalMB = java.lang.Runtime.getRuntime().maxMemory() / 1048576.0

        cl.append("Memory: ")
            .append(Math.floor(memFreeMB * 100.0) / 100f)
            .append("/")
            .append(Math.floor(memTotalMB * 100.0) / 100)
            .append(" MB")
            .append("\n")
            .append("\n")
            .append("App Texture Manager: ").append("" + renderer.memoryMb).append(" MB").append("\n")
            .append("Total: ")
            .append(Math.floor(renderer.memoryMb + Math.floor(java.lang.Runtime.getRuntime().totalMemory() / 1048576.0)) * 100 / 100f)
            .append(" MB")
        return cl
    }

    /**
     * Stats are read after the subclass draws, so the monitor shows this frame's values;
     * formatting and setting the text run on the background thread, not the GL thread.
     */
    private fun onDrawFrame(e: Any?) {
        doDrawFrame()
        lastFps = renderer.fps
        lastDrawCount = renderer.objectCount
        lastTotalQuadCount = renderer.lastQuadCount
        if (monitorTextView != null) {
            TimeUtils.getBackgroundThread().post {
                val cl = doFormatMonitor()

                cl.getChars(0, cl.length, charArray, 0)
                monitorTextView?.text = cl.toString()
            }
        }
    }

    protected open fun doDrawFrame() {

    }

    /**
     * On failure it returns early, so isGlPreloaded stays false, no HUD or layout happens and no
     * resize listener is attached.
     */
    private fun onGlPreloadFinish(e: TaskEvent) {
        if (!e.getTask().isSuccess) return
        isGlPreloaded = true
        uiAtlasTask?.let {
            CoreStage.getInstance().uiAtlas = it.atlas
            val uiManager = stage.uiManager
            uiManager.styleRegistry = DefaultUiSkin(uiManager)
            stage.addChild(doCreateHud())
        }
        doGlPreloadFinish()
        layout()
        stage.onResize.add(onResize)
    }

    protected open fun doGlPreloadFinish() {

    }

    /**
     * The resize listener is removed only when isGlPreloaded is true, matching the only place it
     * is added.
     */
    override fun doDispose() {
        glPreloadTask?.let {
            if (it.isRunning) {
                it.cancel()
            }
        }

        if (isGlPreloaded) {
            stage.onResize.remove(onResize)
        }
        super.doDispose()
    }

    private fun doCreateHud(): DisplayObjectContainer {
        val buttonContainer = doCreateButtonContainer()
        this.buttonContainer = buttonContainer
        return buttonContainer
    }

    /**
     * Buttons go in a row spaced 8 units times the UI scale.
     */
    private fun doCreateButtonContainer(): LayoutContainer {
        val uiManager = stage.uiManager

        val buttonLayout = RowLayout()
        buttonLayout.setSpacing(uiManager.getScale() * 8)
        val buttonContainer = LayoutContainer(buttonLayout)

        doFillButtons(buttonContainer)
        return buttonContainer
    }

    private fun doFillButtons(buttonContainer: LayoutContainer) {

    }

    /**
     * Creates an A and a B button whose actions call doAAction and doBAction.
     */
    protected fun fillABButtons(buttonContainer: LayoutContainer) {
        val aButton = Button2().apply {
            init()
            onAction.add(onAAction)
            setText("A")
        }
        buttonContainer.addChild(aButton)
        val bButton = Button2().apply {
            init()
            onAction.add(onBAction)
            setText("B")
        }
        buttonContainer.addChild(bButton)
    }

    /**
     * Posts doAAction to the background thread instead of running it inside the button event.
     */
    private val onAAction = object : EventListener<Event2?> {
        override fun onEvent(value: Event2?) {
            TimeUtils.getBackgroundThread().post { doAAction() }
        }
    }

    private val onBAction = object : EventListener<Event2?> {
        override fun onEvent(value: Event2?) {
            TimeUtils.getBackgroundThread().post { doBAction() }
        }
    }

    protected open fun doAAction() {

    }

    protected open fun doBAction() {

    }

    private fun layout() {
        doLayout()
    }

    /**
     * With UI scale 2 the margin is 16; on a 1080-wide stage with a 200-wide container, x = 1080 -
     * 200 - 16 = 864 and y = 16.
     */
    protected open fun doLayout() {
        if (uiAtlasTask == null) return
        // Buttons sit in the top-right corner with a scaled margin
        val p6 = 8 * stage.uiManager.getScale()
        // Lays out the container first so its width is current before it is used for x.
        buttonContainer.apply()
        val w = stage.width - buttonContainer.width - p6
        val y = p6
        buttonContainer.x = w
        buttonContainer.y = y
    }

    /**
     * Added only after a successful preload, so every stage resize reruns layout.
     */
    private val onResize = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }
}
