package yo.lib.sound.town

import app.graphics.math.StreamSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

/**
 * A landscape's ambient loop, by default the town's street murmur, played quietly with the
 * landscape's sounds.
 */
open class TownAmbientSoundController @JvmOverloads constructor(
    soundContext: SoundContext,
    path: String = "town/ambient_loop",
) : SoundController(soundContext) {
    private val player = StreamSound.createSound(soundContext.soundManager, path).apply {
        setLooping(true)
        setVolume(0.1f)
    }

    init {
        soundContext.addPlayer(player)
        player.setPaused(true)
    }

    fun dispose() {
        player.dispose()
    }
}
