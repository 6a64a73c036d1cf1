package app.village2

import app.scenery.PlaceholderGround
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The second village: its ground over the landscape's sky.
 */
class VillageTwoLandscape : Landscape() {
    override fun doInit() {
        val landscapeView = LandscapeView(this)
        val manifest = requireInfo().manifest.defaultView
        landscapeView.setWidth(manifest.width)
        landscapeView.setHeight(manifest.height)
        setLandscapeView(landscapeView)
        landscapeView.parts.add(PlaceholderGround(0x7a9a58))
    }
}
