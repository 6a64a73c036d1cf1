package app.tutorial

import app.startup.AppWindow
import app.startup.GuideController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * A guide's run over the window, hosted by a [GuideController]: [start] runs it once, it pauses
 * and resumes with the window, [cancel] ends it once, and [dispose] releases it. Subclasses act in
 * the do* hooks.
 */
abstract class Tutorial(@JvmField val host: GuideController) {
    /**
     * The window the guide runs over.
     */
    val screen: AppWindow
        get() = host.window

    var isRunning = false
        private set
    var isCancelled = false
        private set
    var isDisposing = false
        private set

    /**
     * The guide is paused while its window is.
     */
    val isPaused: Boolean
        get() = screen.isPaused

    /**
     * Dispatched with the guide when a running guide ends, finished or cancelled.
     */
    val onFinish = Signal<Tutorial>()

    private val pauseListener = EventListener<Any?> { doPause() }
    private val resumeListener = EventListener<Any?> { doResume() }

    fun start() {
        check(!isRunning && !isCancelled) { "Tutorial already started" }
        isRunning = true
        screen.onPause.add(pauseListener)
        screen.onResume.add(resumeListener)
        doStart()
    }

    /**
     * Ends a running guide; a guide that never started is only marked cancelled.
     */
    fun cancel() {
        if (isCancelled) return
        isCancelled = true
        finish()
    }

    /**
     * Ends a running guide; the guides call it when their work is done.
     */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        screen.onPause.remove(pauseListener)
        screen.onResume.remove(resumeListener)
        doFinish()
        onFinish.dispatch(this)
    }

    fun dispose() {
        if (isDisposing) return
        isDisposing = true
        cancel()
        doDispose()
    }

    protected open fun doStart() {}

    protected open fun doPause() {}

    protected open fun doResume() {}

    protected open fun doFinish() {}

    protected open fun doDispose() {}
}
