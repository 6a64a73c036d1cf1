/*
 * Plays a goat sound at random moments while the sun is at or above the horizon, using a
 * caller-set pan and volume factor. update starts or stops the self-rescheduling chain only when
 * that day state flips.
 */
package yo.lib.sound

import app.time.DelayedTask
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController

class SheepFlockSoundController(c: SoundContext) : SoundController(c) {
    private var isRunning = false
    private var pendingEvent: DelayedTask? = null
    var volumeFactor = 1f
    var pan = 0f

    private fun startSound(soundId: String) {
        // Volume lies between 0.05 and 0.1 times volumeFactor.
        pool.startSound("yolib/" + soundId, ((0.05f + Math.random() * 0.05f) * volumeFactor).toFloat(), pan, 0)
    }

    private fun scheduleSound() {
        // Each gap is uniform under two minutes, that is, under 120 000 ms.
        val delay = 2.0.toFloat() * 60 * 1000
        val e = object : DelayedTask((delay * Math.random()).toLong()) {
            override fun run(cancelled: Boolean) {
                pendingEvent = null
                if (cancelled) return
                val soundId = "goat"
                startSound(soundId)
                scheduleSound()
            }
        }
        pendingEvent = e
        checkNotNull(soundContext.scheduler).addEvent(e)
    }

    fun update() {
        val soundContext = soundContext
        // A NaN altitude compares false, so an unknown sun counts as off.
        val isOn = soundContext.sunAltitude >= 0
        if (isRunning.equals(isOn)) return
        var scheduledEvent = pendingEvent
        if (scheduledEvent != null) {
            checkNotNull(soundContext.scheduler).removeEvent(scheduledEvent)
        }
        isRunning = isOn
        if (!isOn) return
        scheduleSound()
    }

}
