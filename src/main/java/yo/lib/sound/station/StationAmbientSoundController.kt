package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext
import yo.lib.sound.town.TownAmbientSoundController

/**
 * The station's ambient loop.
 */
class StationAmbientSoundController(soundContext: SoundContext) : TownAmbientSoundController(soundContext, "station/ambient_loop")
