/*
 * A plain stand-in for the device's GL thread, where no GL surface can be made (no EGL display can
 * be had: Robolectric, whose GL calls do nothing). It drives a GL surface view's renderer as
 * GLSurfaceView's own GL thread would: runs the queued events, reports the surface made and sized
 * (the view's size; a view outside any window, the wallpaper's, gets the display's), and draws the
 * frames asked for (continuously at 60 a second in RENDERMODE_CONTINUOUSLY) until paused or exited.
 * As GLSurfaceView's, a pause and an exit return once the frame or event in progress has ended.
 * There is no EGL surface behind it: the renderer's GL calls are the host's no-op ones.
 */
package render

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext

class HeadlessGlThread private constructor(
    private val view: GLSurfaceView,
    private val renderer: GLSurfaceView.Renderer
) : Thread("HeadlessGlThread") {
    private val lock = Object()
    private val events = ArrayList<Runnable>()
    private var width = 0
    private var height = 0
    private var sizeChanged = false
    private var surfaceCreated = false
    private var paused = false
    private var renderRequested = true
    private var exited = false
    private var lastFrameTime = 0L
    private var busy = false

    fun queueEvent(event: Runnable) = update { events.add(event) }

    fun requestRender() = update { renderRequested = true }

    fun surfaceChanged(width: Int, height: Int) = update {
        this.width = width
        this.height = height
        sizeChanged = true
    }

    fun setPaused(value: Boolean) {
        update {
            paused = value
            renderRequested = true
        }
        if (value && currentThread() !== this) synchronized(lock) { while (busy && isAlive) lock.wait(50) }
    }

    fun exit() {
        update { exited = true }
        if (currentThread() !== this) join()
    }

    /**
     * The thread for a view attached again: GLSurfaceView starts a new GL thread then, which
     * makes the surface anew.
     */
    fun restarted(): HeadlessGlThread {
        if (!exited) return this
        val thread = HeadlessGlThread(view, renderer)
        thread.surfaceChanged(width, height)
        thread.start()
        return thread
    }

    private fun update(change: () -> Unit) {
        synchronized(lock) {
            change()
            lock.notifyAll()
        }
    }

    override fun run() {
        while (true) {
            var event: Runnable? = null
            var create = false
            var resize = false
            synchronized(lock) {
                busy = false
                lock.notifyAll()
                while (true) {
                    if (exited) return
                    if (events.isNotEmpty()) {
                        event = events.removeAt(0)
                        busy = true
                        break
                    }
                    if (!paused && width > 0 && height > 0) {
                        if (!surfaceCreated || sizeChanged) {
                            create = !surfaceCreated
                            resize = true
                            surfaceCreated = true
                            sizeChanged = false
                            busy = true
                            break
                        }
                        val wait = lastFrameTime + FRAME_MILLIS - System.currentTimeMillis()
                        if (renderRequested || view.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && wait <= 0) {
                            renderRequested = false
                            lastFrameTime = System.currentTimeMillis()
                            busy = true
                            break
                        }
                        if (view.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            lock.wait(wait)
                            continue
                        }
                    }
                    lock.wait()
                }
            }
            when {
                event != null -> event!!.run()
                resize -> {
                    if (create) renderer.onSurfaceCreated(null, null)
                    renderer.onSurfaceChanged(null, width, height)
                }
                else -> renderer.onDrawFrame(null)
            }
        }
    }

    companion object {
        private const val FRAME_MILLIS = 16L

        /**
         * Starts the stand-in for [view] when no EGL display can be had (null where GL runs).
         * With [fullScreen] (a view drawn on a window's surface, never laid out) the surface has
         * the display's size at once; else it waits for the view's size.
         */
        fun start(view: GLSurfaceView, renderer: GLSurfaceView.Renderer, fullScreen: Boolean = false): HeadlessGlThread? {
            val hasDisplay = try {
                val egl = EGLContext.getEGL() as EGL10
                val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
                display != EGL10.EGL_NO_DISPLAY && egl.eglInitialize(display, IntArray(2))
            } catch (e: LinkageError) {
                // the process has no EGL library (its native side can't be linked)
                false
            }
            if (hasDisplay) return null
            val thread = HeadlessGlThread(view, renderer)
            if (fullScreen) {
                val metrics = view.resources.displayMetrics
                thread.surfaceChanged(metrics.widthPixels, metrics.heightPixels)
            }
            thread.isDaemon = true
            thread.start()
            return thread
        }
    }
}
