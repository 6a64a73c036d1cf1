package app.startup

import md.RunnableDisplay
import rs.lib.mp.event.Signal
import app.core.TimeUtils

open class WindowController(val window: AppWindow) {

    @JvmField
    var onChanged: Signal<Any>

    var activity: RunnableDisplay? = null
        protected set
    var busy: Boolean = false

    /**
     * Must run on the background thread. Returns false without a native window; otherwise returns
     * busy at once, before the queued event runs.
     */
    fun requestFinish(): Boolean {
        TimeUtils.getBackgroundThread().assertThread()
        if (!this.window.hasNativeWindow) return false
        // Finish the activity on the GL thread unless the window is being disposed
        this.window.glThreadController.post {
            if (this.window.isDisposing) return@post
            val activity = this.activity
            if (activity != null) {
                // Only an activity that is not enabled gets finished here.
                if (!activity.enabled) {
                    activity.finish()
                }
            }
        }
        return this.busy
    }

    init {
        this.onChanged = Signal()
    }
}
