package app.americana

import app.scenery.PlaceholderLandscape
import yo.lib.sound.americana.AmericanaSoundController

/**
 * The Americana landscape: its ground and its sounds (the ambient loop and the wind).
 */
class AmericanaLandscape : PlaceholderLandscape(0xa08a5a) {
    override fun createSounds() = AmericanaSoundController(context, windModel).let { Sounds(it::start, it::setPlay, it::dispose) }
}
