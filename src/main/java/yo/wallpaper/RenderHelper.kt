package yo.wallpaper

import app.time.IdleTimer
import app.wallpaper.preload.WallpaperController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * While the wallpaper's animation is paused (the static mode), the surface renders only on
 * request: this helper asks for a frame once a minute so the sky and light follow the time.
 */
class RenderHelper(private val controller: WallpaperController) {
    private val timer = IdleTimer(60000L, 0)

    private val tickListener = EventListener<Event> {
        val engine = controller.engine
        if (!engine.isDestroyed) engine.glSurfaceView.requestRender()
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun setPaused(paused: Boolean) {
        if (paused) timer.start() else timer.stop()
    }

    fun dispose() {
        timer.onTick.remove(tickListener)
        timer.dispose()
    }
}
