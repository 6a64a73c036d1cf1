package yo.wallpaper

internal class WallpaperPauseAction(private val engine: Wallpaper.WallpaperEngine, private val paused: Boolean) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) return
        // The paused flag is passed straight to setPaused, so true pauses the renderer.
        engine.renderer.setPaused(paused)
    }

}
