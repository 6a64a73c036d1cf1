/*
 * Plays random dog barks one at a time through the shared scheduler. update queues a bark only
 * when none is pending, and each bark that fires plays and then queues the next. A cancelled bark
 * clears the pending slot without queuing another, so the next update restarts the chain.
 */
package yo.lib.mp.gl.sound

import app.util.StringUtils
import kotlin.random.Random
import app.time.DelayedTask
import util.RandomUtils

class DogBarkSound(soundContext: SoundContext) : SoundController(soundContext) {
	private var pendingBark: DelayedTask? = null

	private fun scheduleSound() {
		// The delay is spread evenly below 60000 ms, so a roll of 0.25 waits 15000 ms.
		val delay = (1000 * 60 * Random.nextFloat()).toLong()
		val item = ScheduledBark(delay, "dog-" + StringUtils.twoDigits(RandomUtils.random(1, 10)))
		checkNotNull(soundContext.scheduler).addEvent(item)
		pendingBark = item
	}

	fun update() {
		if (pendingBark != null) return
		scheduleSound()
	}

	private fun startSound(soundName: String) {
		val sound = "yolib/$soundName"
		val pan = RandomUtils.random(-1.0f, 1.0f)
		// Volume ranges from 0.04 up to just under 0.12.
		val volume = 0.1f * (.1f + .2f * Random.nextFloat()) * 4.0f
		pool.startSound(sound, volume, pan, 0)
	}

	private inner class ScheduledBark(delay: Long, val soundName: String) : DelayedTask(delay) {
		override fun run(isCancelled: Boolean) {
			pendingBark = null
			if (isCancelled) {
				return
			}
			startSound(soundName)
			scheduleSound()
		}
	}
}
