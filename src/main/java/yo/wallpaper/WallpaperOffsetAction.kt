/*
 * Applies the engine's xOffset as the landscape scroll ratio, doing nothing until the landscape
 * has loaded.
 */
package yo.wallpaper

internal class WallpaperOffsetAction(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        if (!engine.isLandscapeLoaded) return
        engine.view.landscapeController.setScrollRatio(engine.xOffset)
    }

}
