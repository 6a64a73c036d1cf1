/*
 * Plays animal sounds on its own timer queue and sound pool instead of the context's. Kind 0 picks
 * horse neighs and snorts, and kind 1 picks moos. start sets the mean delay and queues the first
 * sound. Each sound that fires plays and then queues the next, so the chain runs until stop or a
 * cancelled task. Pan comes from an optional supplier set through setPanProvider.
 */
package yo.lib.mp.gl.sound

import app.graphics.math.FloatSupplier
import app.graphics.math.SoundFactory
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import kotlin.random.Random
import app.time.DelayedTask
import app.time.TimerQueue
import util.RandomUtils

class HorseSound(soundManager: SoundManager, private val kind: Int) {
    private var meanDelayMs = 0f
    private var pendingSound: DelayedTask? = null
    private val scheduler = TimerQueue()
    private var soundPool: SoundLibrary
    private var panProvider: FloatSupplier? = null

    fun setPanProvider(panProvider: FloatSupplier?) {
        this.panProvider = panProvider
    }

    private fun scheduleSound() {
        val ts = Random
        // meanDelayMs only stretches the delay, so with 150000 a fraction of 0.5 waits 150000 ms.
        val delay = (2 * ts.nextFloat() * meanDelayMs).toLong()
        val soundName = when (kind) {
            0 -> {
                val chance = ts.nextFloat()
                when {
                    // One roll splits the horse sounds: below 0.05 (5%) gives the long neigh, 0.05
                    // to 0.2 (15%) a short neigh, and the remaining 80% a snort.
                    chance < .05 -> {
                        "horse_neigh_long"
                    }

                    chance < .2 -> {
                        RandomUtils.pickRandom(neighSounds)
                    }

                    else -> {
                        RandomUtils.pickRandom(snortSounds)
                    }
                }
            }

            1 -> RandomUtils.pickRandom(mooSounds)
            else -> null
        }
        // Withdrawing any queued item first keeps at most one horse sound waiting in the queue.
        pendingSound?.let { scheduler.removeEvent(it) }
        val item = ScheduledHorseSound(delay, soundName)
        scheduler.addEvent(item)
        pendingSound = item
    }

    fun start() {
        meanDelayMs = 150000f
        if (!meanDelayMs.isNaN()) {
            scheduleSound()
        }
    }

    /**
     * Stops the private queue and disposes the pool created in init.
     */
    fun stop() {
        scheduler.stop()
        soundPool.dispose()
    }

    fun setPaused(paused: Boolean) {
        scheduler.setRunning(paused)
        soundPool.enabled = paused
    }

    fun playSoundFile(soundName: String?) {
        val sound = "yolib/$soundName"
        val volume = 0.2f
        val provider = panProvider
        // The value from panProvider is used as pan, with centre (0) when none is set.
        val pan = provider?.run()?:0f
        // The volume here is a fixed 0.2, unlike the random volumes of the other controllers.
        soundPool.startSound(sound, volume, pan, 0)
    }

    private inner class ScheduledHorseSound(delay: Long, private val soundName: String?) :
        DelayedTask(delay) {
        override fun run(isCancelled: Boolean) {
            // pendingSound is cleared before scheduleSound runs, so scheduleSound does not try to
            // remove the task that is already firing.
            pendingSound = null
            if (isCancelled) return
            playSoundFile(soundName)
            scheduleSound()
        }
    }

    companion object {
        val snortSounds = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        val neighSounds = arrayOf("horse_neigh-01", "horse_neigh-02")
        val mooSounds = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")
    }

    init {
        soundPool = SoundFactory.createPool((soundManager))
    }
}
