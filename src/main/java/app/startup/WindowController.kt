package app.startup

import md.RunnableDisplay
import rs.lib.mp.event.Signal
import app.core.TimeUtils

open class WindowController(val window: AppWindow) {

    @JvmField
    var onChanged: Signal<Any>

    var currentGame: RunnableDisplay? = null
        protected set
    var busy: Boolean = false

    /**
     * Must run on the background thread. Returns false without a native window; otherwise returns
     * busy at once, before the queued event runs.
     */
    fun requestFinish(): Boolean {
        TimeUtils.getBackgroundThread().assertThread()
        if (!this.window.hasNativeWindow) return false
        // Finish the game on the GL thread unless the window is being disposed
        this.window.glThreadController.post {
            if (this.window.isDisposing) return@post
            val game = this.currentGame
            if (game != null) {
                // Only a game that is not enabled gets finished here.
                if (!game.enabled) {
                    game.finish()
                }
            }
        }
        return this.busy
    }

    init {
        this.onChanged = Signal()
    }
}
