package md

import app.core.TimeUtils
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.ValidatedBox
import app.startup.AppWindow

abstract class RunnableDisplay(protected val window: AppWindow) : ValidatedBox() {

    private var running = false
    var enabled = false
    private val eventDispatcher = Signal<Any>()
    private var onFinishAction: (() -> Unit)? = null

    init {
        setClipToBounds(true)
    }

    fun getEventDispatcher() = this.eventDispatcher

    fun startWithCallback(callback: () -> Unit) {
        onStartWithCallback(callback)
    }

    protected abstract fun onStartWithCallback(callback: () -> Unit)

    /**
     * Throws unless start() ran first; the flag is cleared only after onFinish() returns, and
     * listeners are notified with a null payload afterwards.
     */
    fun finish() {
        if (!running) {
            throw Error("Not running")
        }
        onFinish()
        running = false
        eventDispatcher.dispatch(null)
        onFinishAction?.let { setOnFinish(it) }
    }

    /**
     * The action that runs once the display has finished (the launcher's removal of the game); for
     * a display that is not running, it runs on this display's GL thread once what onFinish() posted
     * to the background thread (the orientation unlock) has run.
     */
    fun setOnFinish(action: () -> Unit) {
        if (running) {
            onFinishAction = action
        } else {
            TimeUtils.getBackgroundThread().post { window.glThreadController.post(action) }
        }
    }

    /**
     * A second start without finish throws; running is set only after onStart() returns, so a
     * throwing onStart leaves it stopped.
     */
    fun start() {
        if (running) {
            throw Error("Already running")
        }
        onStart()
        running = true
    }

    protected abstract fun onFinish()
    protected abstract fun onStart()
}
