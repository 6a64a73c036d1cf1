/*
 * Pushes the engine's autoUpdate flag into glModel, skipping engines whose stage is uninitialized
 * or already destroyed.
 */
package yo.wallpaper

internal class WallpaperAutoUpdateAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        if (!engine.isStageInitialized) return
        if (engine.isDestroyed) return
        engine.glModel.setWeatherAutoUpdate(engine.autoUpdate)
    }

}
