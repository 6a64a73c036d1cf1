package app.building

import app.scenery.PlaceholderLandscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.sound.town.TownSoundController

/**
 * The town: its ground, the building with its lit windows, and the town's sounds (streets, wind,
 * the clock).
 */
class TownLandscape : PlaceholderLandscape(0x6f8f52) {
    override fun addParts(landscapeView: LandscapeView) {
        landscapeView.parts.add(BuildingLightsEffect("building"))
    }

    override fun createSounds() = TownSoundController(context, windModel).let { Sounds(it::start, it::setPlay, it::dispose) }
}
