package yo.lib.mp.gl.sound

import app.util.StringUtils
import common.mapRange
import kotlin.random.Random
import app.time.DelayedTask
import util.RandomUtils

class BirdSoundController(soundContext: SoundContext) : SoundController(soundContext) {
	private var pendingTweet: DelayedTask? = null
	private var delayFactor = Float.NaN

	private fun playSoundFile(name: String, tweetCount: Int) {
		val soundName = "yolib/$name"
		val pan = RandomUtils.random(-1.0f, 1.0f)
		// With a fraction of 0 this gives 0.08 and with 1 it gives 0.48.
		val volume = 0.2f * (.1f + .5f * Random.nextFloat()) * 4.0f
		pool.startSound(soundName, volume, pan, tweetCount)
	}

	private fun scheduleSound() {
		val ts = Random
		val delay = when {
			// Very low rolls give a short delay under 200 ms. Otherwise the delay scales with the
			// current delay factor, so fraction 0.5 at factor 2 waits 5000 ms.
			ts.nextFloat() < 0.01f -> (20000 * ts.nextFloat()).toLong()
			else -> (5000 * ts.nextFloat() * delayFactor).toLong()
		}
		val soundIndex = when {
			ts.nextFloat() < 0.98 -> soundIndices[RandomUtils.random(0, soundIndices.size - 1)]
			ts.nextFloat() < 0.70 -> 15
			else -> 5
		}
		val tweetCount = when (soundIndex) {
			5 -> 0
			else -> {
				// one roll decides both the short and the rare long repeat
				val chance = ts.nextFloat()
				if (chance < 0.3f) {
					val count = RandomUtils.random(2, 5) - 1
					// Rolls below 0.02 also pass the 0.3 test, so the long range replaces the
					// short count.
					if (chance < 0.02f) RandomUtils.random(5, 8) - 1 else count
				} else 0
			}
		}

		val baseName = "multi_tweet-" + StringUtils.twoDigits(soundIndex)
		val item = ScheduledTweet(delay, baseName, tweetCount)
		// Throws IllegalStateException if the owner has not set a scheduler yet.
		checkNotNull(soundContext.scheduler).addEvent(item)
		// Kept so update can withdraw it when the delay factor changes.
		pendingTweet = item
	}

	fun update() {
		var factor = Float.NaN
		val altitude = soundContext.sunAltitude
		if (!altitude.isNaN() && altitude > 0) {
			// Maps sun altitude from 0..8 onto 10..1, so a lower sun gives a higher value.
			factor = (altitude.toFloat()).mapRange(0f, 8f, 10f, 1f)
		}
		val precipitationValue = soundContext.precipitation
		if (precipitationValue != null) {
			// Light rain or hail doubles the factor and any other intensity silences the birds.
			// Doubling NaN leaves it NaN.
			when (precipitationValue) {
				"light" -> factor *= 2.0f
				else -> factor = Float.NaN
			}
		}
		if (soundContext.temperature < 0.0f) factor = Float.NaN
		if (soundContext.windSpeed > 12.0f) factor = Float.NaN
		val season = soundContext.season
		if (!factor.isNaN() && (season == "winter" || season == "naked")) {
			factor = Float.NaN
		}
		// An unchanged factor keeps the queued tweet. NaN never equals NaN, so a silent state
		// passes this check on every call.
		if (delayFactor == factor) return
		delayFactor = factor
		pendingTweet?.let { checkNotNull(soundContext.scheduler).removeEvent(it) }
		if (!factor.isNaN()) {
			scheduleSound()
		}
	}

	private inner class ScheduledTweet(delay: Long, val soundName: String, val tweetCount: Int) : DelayedTask(delay) {
		override fun run(isCancelled: Boolean) {
			// Cleared before the cancel check so no stale reference survives either way.
			pendingTweet = null
			if (isCancelled) {
				return
			}
			playSoundFile(soundName, tweetCount)
			// Each played tweet queues the next, keeping one chain alive.
			scheduleSound()
		}
	}

	companion object {
		/**
		 * Index 5 is left out here, so it is only chosen for rolls of 0.98 and above.
		 */
		private val soundIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
	}
}
