/*
 * Hosts an AndroidRenderer whose stage is an AndroidYoStage and feeds it input on the GL side.
 * onTouchEvent copies each MotionEvent, records it in currentGlEvent and queues it, then feeds the
 * gesture detectors, whose scroll and scale callbacks queue their own events tagged with that
 * recorded touch. queueEvent and requestRender go to a HeadlessGlThread when one exists and to
 * GLSurfaceView otherwise. Pausing is split: onPause may defer the real GLSurfaceView pause to
 * onPausedRender, and isSuperPause tells onResume whether a real resume is owed.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.core.BuildConfig
import app.core.TimeUtils
import app.dispatch.TimedCallbackDispatcher
import app.holder.DeferredQueue
import app.prompt.Log2
import input.MotionInputEvent
import render.AndroidRenderer
import render.HeadlessGlThread
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.ScaleEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage

abstract class YoGLSurfaceView(val c: Context) : GLSurfaceView(c) {

    @JvmField
    var isSurfaceCreated = false

    @JvmField
    val renderer: AndroidRenderer
    var isPaused = false
        private set

    @JvmField
    val onSurfaceCreated = DeferredQueue<Event2>()
    @JvmField
    val onTouch = Signal<InputEvent>()

    protected val stage: Stage
        get() = this.renderer.stage
    private var simpleGestureDetector: GestureDetectorCompat
    private var scaleGestureDetector: ScaleGestureDetector
    var isSuperPause: Boolean = false

    // The stand-in for the GL thread where no EGL display can be had (render.HeadlessGlThread).
    private var headlessGlThread: HeadlessGlThread? = null

    /**
     * The cast assumes the renderer's controller is a TimedCallbackDispatcher and throws
     * otherwise.
     */
    val threadController: TimedCallbackDispatcher
        get() = this.renderer.threadController as TimedCallbackDispatcher

    protected open fun doDispose() {
        // no code
    }

    /**
     * Holds the latest copied touch. onTouchEvent sets it before the detectors run, so gesture
     * callbacks find it non-null in that flow.
     */
    private var currentGlEvent: InputEvent? = null

    private val onGlSurfaceCreatedHandler = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The flag is set before the subclass hook and the created dispatch, so both see the
            // surface as created.
            isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(Event2("created"))
        }
    }

    private val onPausedRender = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            TimeUtils.getBackgroundThread().post {
                // A resume that arrived after the renderer paused has cleared isPaused, and that
                // cancels this deferred pause.
                if (!isPaused) {
                    return@post
                }

                if (isSuperPause) {
                    return@post
                }

                isSuperPause = true
                // the deferred GLSurfaceView pause, done once until the next resume
                super@YoGLSurfaceView.onPause()
                headlessGlThread?.setPaused(true)
            }
        }
    }

    init {

        var tempGlContextCompatibilityMode = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.MODEL.indexOf("Samsung Galaxy Tab") == 0
        // The client version must be set before setRenderer. Every device outside the first branch
        // also gets a custom ContextFactory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 || tempGlContextCompatibilityMode) {
            setEGLContextClientVersion(2)
        } else {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        }

        renderer = AndroidRenderer("app", this,
            object : Stage.Factory {
                override fun create(stageRenderer: RenderStage): Stage {
                    return AndroidYoStage(stageRenderer)
                }
            })
        // These listeners are removed again in dispose.
        renderer.onPause.add(onPausedRender)
        renderer.onGlSurfaceCreated.add(onGlSurfaceCreatedHandler)

        try {
            // Both configs request 8-bit RGBA and a stencil size of 1, and only the Impress Cube
            // model gets a 16-bit depth buffer. A failure is logged, and setup continues without
            // this chooser.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (t: Exception) {
            Log2.logException(t)
        }

        // GLSurfaceView requires the EGL version, context factory and config chooser to be set
        // before setRenderer. The headless thread is started with this view and renderer only
        // afterwards.
        this.setRenderer(this.renderer)
        headlessGlThread = HeadlessGlThread.start(this, renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        if (Log2.preserveEglContext) {
            preserveEGLContextOnPause = true
        }

        simpleGestureDetector = GestureDetectorCompat(context,
            object : GestureDetector.SimpleOnGestureListener() {

                override fun onScroll(
                    event: MotionEvent,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    val timestamp = System.currentTimeMillis()
                    // e2 is copied because Android may reuse it after the callback. The copy is
                    // recycled on the GL thread once it has been handled.
                    val mevent = MotionEvent.obtain(e2)
                    val glEvent = checkNotNull(currentGlEvent)
                    val e = MotionInputEvent(mevent, timestamp)

                    val d = ScrollEvent(glEvent, e, distanceX, distanceY)
                    queueEvent(Runnable {
                        stage.handleScrollEvent(d)
                        mevent.recycle()
                    })
                    return true
                }
            })

        scaleGestureDetector = ScaleGestureDetector(context, object :
            ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val glEvent = checkNotNull(currentGlEvent)
                val focusX = detector.focusX
                val focusY = detector.focusY
                val scale = detector.scaleFactor

                // The last argument marks the phase: 1 on begin, 0 while scaling and 2 on end.
                val e = ScaleEvent(glEvent, focusX, focusY, scale, 0)
                queueEvent(Runnable { stage.handleScaleEvent(e) })
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val glEvent = checkNotNull(currentGlEvent)
                val focusX = detector.focusX
                val focusY = detector.focusY
                val scale = detector.scaleFactor

                val e = ScaleEvent(glEvent, focusX, focusY, scale, 1)
                queueEvent(Runnable { stage.handleScaleEvent(e) })
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val glEvent = checkNotNull(currentGlEvent)
                val focusX = detector.focusX
                val focusY = detector.focusY
                val scale = detector.scaleFactor

                val e = ScaleEvent(glEvent, focusX, focusY, scale, 2)
                queueEvent(Runnable { stage.handleScaleEvent(e) })
            }
        })
        // Quick scale is turned off on KitKat and newer, in release builds only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !BuildConfig.DEBUG) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    fun dispose() {
        // The thread controller is disposed only if the surface was created.
        if (this.isSurfaceCreated) {
            this.renderer.threadController.dispose()
        }

        doDispose()
        this.renderer.onPause.remove(this.onPausedRender)
        this.renderer.onGlSurfaceCreated.remove(this.onGlSurfaceCreatedHandler)
        this.renderer.dispose()
    }

    protected abstract fun doGlSurfaceCreated()

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * With Log2.suppressPause set, only the flag changes here, and the real pause waits for
     * onPausedRender.
     */
    override fun onPause() {
        isPaused = true
        if (!Log2.suppressPause) {
            super.onPause()
            headlessGlThread?.setPaused(true)
        }
    }

    override fun onResume() {
        if (this.isPaused) {
            this.isPaused = false
        }

        // Under suppressPause with no deferred pause done, the GL thread never stopped, so there
        // is nothing to resume.
        if (Log2.suppressPause && !this.isSuperPause) {
            return
        }

        super.onResume()
        headlessGlThread?.setPaused(false)
        this.isSuperPause = false
    }

    /**
     * The call goes to the headless thread when one exists, and GLSurfaceView handles it when
     * headlessGlThread is null.
     */
    override fun queueEvent(r: Runnable) = headlessGlThread?.queueEvent(r) ?: super.queueEvent(r)

    override fun requestRender() = headlessGlThread?.requestRender() ?: super.requestRender()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        headlessGlThread?.surfaceChanged(w, h)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // restarted() returns the thread to use from now on, so its result replaces the field.
        // exit() on detach pairs with it.
        headlessGlThread = headlessGlThread?.restarted()
    }

    override fun onDetachedFromWindow() {
        headlessGlThread?.exit()
        super.onDetachedFromWindow()
    }

    fun onAppActivityResume() {
        Log2.debug("AppGlSurface.onAppActivityResume()")
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Starts the background thread that onPausedRender posts to.
        TimeUtils.getBackgroundThread().ensureStarted()
        val timestamp = System.currentTimeMillis()

        // The copy outlives this call and is recycled on the GL thread, whether or not the
        // renderer was ready to handle it.
        val e = MotionInputEvent(MotionEvent.obtain(event), timestamp)
        currentGlEvent = e

        queueEvent(Runnable {
            if (renderer.isReady) {
                stage.handleTouchEvent(e, timestamp)
            }
            (e.nativeEvent as MotionEvent).recycle()
        })

        this.simpleGestureDetector.onTouchEvent(event)
        this.scaleGestureDetector.onTouchEvent(event)
        val result = doTouchEvent(event)

        // onTouch listeners get the original event, which is valid only during this call.
        val inputEvent = MotionInputEvent(event, TimeUtils.currentTimeMillis())
        onTouch.dispatch(inputEvent)
        return result
    }

}
