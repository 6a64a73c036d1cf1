/*
 * Maps each kind of sound to a concrete class: both clip builders return SoundPoolSound, with or
 * without a library, effects use MediaPlayerSound and libraries use SoundPoolAudio, so callers see
 * only the abstract types.
 */
package app.graphics.math

import app.audio.sound.MediaPlayerSound
import app.audio.sound.SoundPoolAudio
import app.audio.sound.SoundPoolSound

object SoundFactory {
    fun createStreamSound(manager: SoundManager, path: String): SoundClip {
        return SoundPoolSound(manager, path)
    }

    fun createPooledSound(manager: SoundManager, soundPool: SoundLibrary, path: String): SoundClip {
        return SoundPoolSound(manager, soundPool, path)
    }

    fun createEffect(manager: SoundManager, path: String): StreamSound {
        return MediaPlayerSound(manager, path)
    }

    fun createPool(manager: SoundManager): SoundLibrary {
        return SoundPoolAudio(manager)
    }
}
