/*
 * Plays random duck calls at random intervals while the season and weather allow. update turns the
 * caller-set rain and temperature values into a delay scale. When that scale changes, it cancels
 * any pending event and starts a new chain; each fired event plays one call and schedules the
 * next.
 */
package yo.lib.sound

import util.RandomUtils
import app.time.DelayedTask
import app.util.StringUtils
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

class DuckMultiSoundController(c: SoundContext) : SoundController(c) {
    /**
     * Scale in seconds for the gap between calls; NaN means silent.
     */
    private var delayFactor = Float.NaN
    private var pendingEvent: DelayedTask? = null

    var isSunRising = false
    var sunElevation = 0f
    var windSpeed = 0f
    var temperature = 0f
    var seasonId: String? = null
    var rainIntensity: String? = null

    private fun startSound(index: Int) {
        val worldVolume = 0.5f
        val soundId = "duck-" + StringUtils.twoDigits(index)
        var repeatCount = 0
        // Duck indices 4 to 7 may repeat, with a repeat count one less than randomInt(1, 5); the
        // other indices play once.
        if (4 <= index && index < 8) {
            repeatCount = RandomUtils.randomInt(1, 5) - 1
        }
        val panX = RandomUtils.randomFloat(-1f, 1f)
        val f = Math.random().toFloat()
        // The fourth power of f keeps loud calls rare: f = 0.5 gives 0.5 * (0.2 + 0.0625) = 0.131,
        // which becomes 0.525 after the x4 below.
        val volume = worldVolume * (0.2f + 1 * f * (f * f * f))
        pool.startSound("yolib/" + soundId, volume * 4, panX, repeatCount)
    }

    private fun scheduleSound() {
        // With delayFactor 10, the gap is uniform under 10 000 ms, or under 40 000 ms in the 1% of
        // draws that quadruple it.
        var delay = (delayFactor * 1000).toDouble()
        if (Math.random() < 0.01) {
            delay *= 4.0
        }
        delay *= Math.random()
        val e = object : DelayedTask(delay.toLong()) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) return
                val duckIndex = RandomUtils.randomInt(1, 8)
                startSound(duckIndex)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).addEvent(e)
        pendingEvent = e
    }

    fun update() {
        var f = Float.NaN
        if (!soundContext.isBareSeason()) {
            when {
                rainIntensity == null -> f = 10f
                // Value comparison: only an intensity equal to the literal matches, and
                // any other intensity leaves f NaN.
                rainIntensity == "light" -> f = 20f
            }
            // Frost silences the ducks whatever the rain.
            if (temperature < 0) {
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
