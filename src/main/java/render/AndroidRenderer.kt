package render

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.buffer.EglContextWrapper
import app.wallpaper2.GlEventQueue
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.Stage
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The app's renderer on an Android GL surface view: the view's GL thread is the renderer's
 * thread (its controller is made there when the surface is created), and each frame updates and
 * draws the stage.
 */
class AndroidRenderer(name: String, private val view: GLSurfaceView, private val stageFactory: Stage.Factory) :
    RenderStage(name), GLSurfaceView.Renderer {
    val onGlSurfaceCreated = Signal<Any?>()

    /**
     * Dispatched from a frame drawn while the renderer is paused, once per pause.
     */
    val onPause = Signal<Any?>()
    val onFrame = Signal<Any?>()
    private var surfaceCreated = false
    private var disposed = false
    private var paused = false
    private var pauseDispatched = false
    private var sleepCount = 0
    private var framePending = true

    init {
        renderBatch = BatchRenderer(this)
    }

    override fun createManager(): Manager = Manager(this)

    /**
     * Asks the view for a frame; the next one is drawn in full.
     */
    override fun onInit() {
        framePending = true
        view.requestRender()
    }

    /**
     * True until a frame has been drawn since the surface was made or onInit() asked for one.
     */
    override fun needsRender(): Boolean = framePending

    fun isAlive(): Boolean = surfaceCreated && !disposed

    /**
     * Sleep requests nest: the renderer stays inactive until each one is released.
     */
    fun requestSleep() {
        sleepCount++
        isActive = false
    }

    fun releaseSleep() {
        if (sleepCount > 0) sleepCount--
        isActive = sleepCount == 0
    }

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        pauseDispatched = false
        if (!value) view.requestRender()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        if (!surfaceCreated) {
            threadController = GlEventQueue(view)
            // The stage belongs to the GL thread (Stage.getCurrent() finds it there).
            stage = stageFactory.create(this)
        }
        glState = EglContextWrapper(EGL14.eglGetCurrentContext())
        initGlCapabilities()
        surfaceCreated = true
        isReady = true
        isActive = sleepCount == 0
        framePending = true
        onGlSurfaceCreated.dispatch(null)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        resize(width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        if (disposed) return
        (threadController as GlEventQueue).processCallbacks()
        if (paused) {
            if (!pauseDispatched) {
                pauseDispatched = true
                onPause.dispatch(null)
            }
            return
        }
        update()
        framePending = false
        onFrame.dispatch(null)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        isReady = false
        if (surfaceCreated) {
            threadController.dispose()
            stage.dispose()
        }
    }
}
