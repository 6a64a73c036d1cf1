/*
 * Plays random frog croaks at random intervals. The delay scale comes from the sound context's sun
 * altitude, night flag, precipitation and temperature. update recomputes that scale, and only when
 * it changes does it cancel the pending event and, unless silent, start a new self-rescheduling
 * chain. Each fired event plays the croak picked when it was scheduled.
 */
package yo.lib.sound

import util.RandomUtils
import app.time.DelayedTask
import app.util.FadeMath
import app.util.StringUtils
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

class FrogMultiSoundController(c: SoundContext) : SoundController(c) {
    private var delayFactor = Float.NaN
    private var pendingEvent: DelayedTask? = null

    private fun startSound(soundId: String) {
        var panX = 0f
        val f: Float = Math.random().toFloat()
        // Peak volume is (0.2 + 1) * 4 * 0.2 = 0.96; the fourth power keeps most croaks near the
        // 0.16 floor.
        val volume = 0.2f + 1 * f * (f * f * f)
        panX = RandomUtils.randomFloat(-1f, 1f)
        pool.startSound("yolib/" + soundId, volume * 4 * 0.2f, panX, 0)
    }

    private fun scheduleSound() {
        var delay = (delayFactor * 1000).toDouble()
        // 3% of draws quadruple the gap: with f = 10 the gap is uniform under 10 000 ms, or under
        // 40 000 ms when quadrupled.
        if (Math.random() < 0.03) {
            delay *= 4.0
        }
        delay *= Math.random()
        val soundId = "frog-" + StringUtils.twoDigits(RandomUtils.randomInt(1, 12))
        val e = object : DelayedTask(delay.toLong()) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) return
                startSound(soundId)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).addEvent(e)
        pendingEvent = e
    }

    fun update() {
        val soundContext = soundContext
        var f = Float.NaN
        if (!soundContext.isBareSeason()) {
            val level = soundContext.sunAltitude
            f = 10f
            // Unknown altitude or night keeps the base scale of 10 s. By day, near the horizon the
            // scale shrinks: -1..0 maps onto 1..0.1 and 0..1 maps onto 0.1..1, so altitude 0 gives
            // 1 s and frequent croaks.
            if (!level.isNaN()) {
                if (!soundContext.isNight) {
                    if (level < 0) {
                        f = 10f * FadeMath.map(level.toFloat(), -1f, 0f, 1f, 0.1f)
                    } else if (level < 1) {
                        f = 10f * FadeMath.map(level.toFloat(), 0f, 1f, 0.1f, 1f)
                    }
                }
            }
            val rainIntensity = soundContext.precipitation
            if (rainIntensity != null) {
                // Light rain doubles the gaps; any other precipitation silences the frogs, as does
                // frost below.
                if (rainIntensity == "light") {
                    f *= 2
                } else {
                    f = Float.NaN
                }
            }
            if (soundContext.temperature < 0) {
                f = Float.NaN
            }
        }
        if (delayFactor == f) return
        delayFactor = f
        var e = pendingEvent
        if (e != null) {
            checkNotNull(soundContext.scheduler).removeEvent(e)
        }
        if (!f.isNaN()) {
            scheduleSound()
        }
    }


}
