package app.building

import app.buffer.DepthScaler
import app.scenery.PlaceholderLandscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.town.TownSoundController

/**
 * The town: its ground, the building with its lit windows, the street life in front of it and the
 * town's sounds (streets, wind, the clock).
 */
class TownLandscape : PlaceholderLandscape(0x6f8f52) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(BuildingLightsEffect("building"))
        // The street's depth: an actor at depth 1000 shows at its own size on the view's bottom
        // edge, farther ones smaller and higher, up to the horizon.
        val manifest = requireInfo().manifest.defaultView
        val horizon = if (manifest.horizonLevel >= 0) manifest.horizonLevel else manifest.height / 2
        val projector = DepthScaler()
        projector.setReference(1000f)
        projector.setOffset(manifest.height.toFloat())
        projector.setLimit((horizon - manifest.height).toFloat())
        landscapeView.projector = projector
        landscapeView.parts.add(TownStreetLife())
    }

    override fun createSounds() = TownSoundController(context, windModel).let { Sounds(it::start, it::setPlay, it::dispose) }
}
