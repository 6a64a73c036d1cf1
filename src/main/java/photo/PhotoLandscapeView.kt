package photo

import rs.lib.mp.pixi.Point2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * The view of a photo landscape for one of its photo views (the default one or the night one):
 * it takes its size and sky from that view's manifest. The photo with its depth parallax is drawn
 * by GL, which does not run here: this is a plain stand-in for that renderer that keeps the
 * parallax settings the debug panel hands in (NaN, -1 or null: the manifest's own) and draws no
 * photo.
 */
class PhotoLandscapeView(landscape: Landscape, val info: LandscapeViewInfo) : LandscapeView(landscape) {
    var isParallaxEnabled = false
    var speed = Float.NaN
    var quality = -1
    var focus = Float.NaN
    var parallaxOffset: Point2? = null

    override fun doInit() {
        val manifest = info.manifest
        setWidth(manifest.width)
        setHeight(manifest.height)
        setWantSky(manifest.wantSky)
        if (manifest.isHorizonLevelSet) horizon = manifest.horizonLevel.toFloat()
    }
}
