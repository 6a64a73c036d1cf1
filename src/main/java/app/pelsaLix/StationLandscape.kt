package app.pelsaLix

import app.scenery.PlaceholderLandscape
import yo.lib.sound.station.StationSoundController

/**
 * The station: its ground and its sounds (the ambient loop, birds, crickets, the wind).
 */
class StationLandscape : PlaceholderLandscape(0x8d6e4c) {
    override fun createSounds() = StationSoundController(context, windModel).let { Sounds(it::start, it::setPlay, it::dispose) }
}
