package yo.wallpaper

internal class WallpaperEnabledAction(private val engine: Wallpaper.WallpaperEngine, private val enabled: Boolean) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) return
        // The enabled flag is passed straight to setPaused, so true pauses the renderer.
        engine.renderer.setPaused(enabled)
    }

}
