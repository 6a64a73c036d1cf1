/*
 * Owns the frog and duck controllers and adds occasional distant goose or crane calls of its own
 * in daylight. update forwards to both children first. It then derives its own delay scale from
 * sun altitude and, when the scale changes, replaces its pending event with a new
 * self-rescheduling chain. A separate sound pool is registered with the context at construction.
 */
package yo.lib.sound

import app.audio.sound.SoundPoolAudio
import util.RandomUtils
import app.time.DelayedTask
import app.util.FadeMath
import app.util.StringUtils
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

class PondSoundController(c: SoundContext) : SoundController(c) {
    private var pendingEvent: DelayedTask? = null
    private var delayFactor = Float.NaN

    private val soundPool: SoundPoolAudio = SoundPoolAudio(c.soundManager)
    private val frogController: FrogMultiSoundController
    private val duckController: DuckMultiSoundController

    init {
        soundContext.addPool(soundPool)
        frogController = FrogMultiSoundController(c)
        duckController = DuckMultiSoundController(c)
    }

    private fun scheduleSound() {
        // The mapping in update gives a scale of 500 s at altitude 0 and 50 s at altitude 8, so
        // near the horizon gaps are uniform under 500 000 ms.
        var delay = (delayFactor * 1000 * Math.random()).toLong()
        val f: Float = Math.random().toFloat()
        var duckId: String? = null
        // Draws under 0.3 pick one of the goose sounds; the rest pick the crane.
        if (f < 0.3) {
            duckId = "goose-" + StringUtils.twoDigits(RandomUtils.randomInt(1, 3))
        } else if (f < 0.3) {
            duckId = "heron-" + StringUtils.twoDigits(RandomUtils.randomInt(1, 3))
        } else if (f < 1) {
            duckId = "crane"
        }
        val soundId = "yolib/" + duckId
        val e = object : DelayedTask(delay) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) return
                val panX = RandomUtils.randomFloat(-1f, 1f)
                // Volume falls between 0.04 and 0.24.
                val volume = (0.01 + Math.random() * 0.05) * 4
                pool.startSound(soundId, volume.toFloat(), panX, 0)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).addEvent(e)
        pendingEvent = e
    }

    fun update() {
        frogController.update()
        duckController.update()
        val soundContext = soundContext
        val level = soundContext.sunAltitude
        var f = Float.NaN
        if (!soundContext.isBareSeason()) {
            // Only a known, positive altitude enables these calls; an altitude at or below zero,
            // or a bare season, stays silent.
            if (!level.isNaN() && level > 0) {
                f = 50f * FadeMath.map(level.toFloat(), 0f, 8f, 10f, 1f)
            }
        }
        if (delayFactor == f) return
        delayFactor = f
        var e = pendingEvent
        if (e != null) {
            soundContext.getScheduler().removeEvent(e)
        }
        if (java.lang.Float.isNaN(f).not()) {
            scheduleSound()
        }
    }


}
