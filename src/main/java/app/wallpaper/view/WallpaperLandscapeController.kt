/*
 * Drives a landscape inside the wallpaper engine. Construction sets the landscape context's name,
 * style, sample count and cache use. The engine's horizontal offset is turned into a scroll ratio
 * on the landscape view. setScrollRatio stores the offset and reapplies it, onPrepareOpen seeds it
 * from engine.xOffset, and prepareRenderSettings posts the parallax cache flag and a reapply onto
 * the host's thread controller.
 */
package app.wallpaper.view

import app.core.Action2
import app.core.Logger
import app.observable.LandscapeContext
import app.prompt.DisplayFlags
import yo.lib.mp.gl.landscape.core.LandscapeView
import app.wallpaper.WallpaperOptions
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeController
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.wallpaper.Wallpaper.WallpaperEngine

class WallpaperLandscapeController(private val engine: WallpaperEngine, host: LandscapeHost, context: LandscapeContext) : LandscapeController(host, context) {
    override fun getLandscapeView(): LandscapeView = host.landscape.getLandscapeView()
    private var offset = 0f

    init {
        context.name = "Wallpaper"
        context.styleName = "clip"
        context.samples = 4
        context.setUseCache(!DisplayFlags.debug)
    }

    private fun reflectCurrentXOffset() {
        val landscape = host.landscape
        val viewOrientationInfo =
            landscape.requireInfo().manifest.getOrientationInfo(1)
        // The pivot is the manifest pivot x as a fraction of landscape width, or 0.5 when there is
        // no orientation info.
        val pivotXRatio = viewOrientationInfo?.let { (it.pivot.x / landscape.getWidth()) } ?: 0.5f
        var pivotX = pivotXRatio
        val isCentered = WallpaperOptions.isCentered
        if (!isCentered) pivotX = 0f
        var xOffset = offset
        if (WallpaperOptions.isLocked) xOffset = 0f
        // The ratio starts at the pivot and covers the remaining range as the offset runs from 0
        // to 1; for example, pivot 0.5 and offset 0.4 give 0.5 + 0.4 * 0.5 = 0.7.
        val scrollXRatio = pivotX + (xOffset * (1 - pivotX))
        Logger.info("reflectCurrentXOffset(), pivotX=$pivotX, xOffset=$xOffset, scrollXRatio=$scrollXRatio")
        if (landscape.isLoaded()) {
            landscape.getLandscapeView().setScrollRatio(scrollXRatio)
        }
        engine.glSurfaceView.requestRender()
    }

    override fun load(landscape: Landscape) {
        super.load(landscape)
        host.name = "Wallpaper"
    }

    override fun onPrepareOpen() {
        setScrollRatio(engine.xOffset)
    }

    override fun prepareRenderSettings() {
        val parallax = WallpaperOptions.parallax.isEnabled
        host.threadController.postRunnable(Action2 {
           host.context.setUseCache(parallax)
            reflectCurrentXOffset()
        })
    }

    fun setScrollRatio(scrollRatio: Float) {
        offset = scrollRatio
        reflectCurrentXOffset()
    }
}
