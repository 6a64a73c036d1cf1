package yo.lib.sound.americana

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.sound.town.TownAmbientSoundController

/**
 * The Americana landscape's ambient loop.
 */
class AmericanaAmbientSoundController(soundContext: SoundContext) : TownAmbientSoundController(soundContext, "americana/ambient_loop")
