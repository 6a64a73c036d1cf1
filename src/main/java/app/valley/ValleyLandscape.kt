package app.valley

import app.scenery.PlaceholderLandscape
import yo.lib.sound.ValleySoundController

/**
 * The valley: its ground and its sounds (birds, crickets, the sheep, the distant town clock, the
 * wind).
 */
class ValleyLandscape : PlaceholderLandscape(0x5f9a45) {
    override fun createSounds() = ValleySoundController(context, windModel).let { Sounds(it::start, it::setPlay, it::dispose) }
}
