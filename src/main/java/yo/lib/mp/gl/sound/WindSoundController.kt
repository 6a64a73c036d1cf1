/*
 * Plays a looping wind stream whose volume tracks the wind model's speed. The loop is registered
 * with the context, and a listener on the model's change event reruns updateVolume on each change.
 * start makes windLoop the applied loop and starts playing it. dispose only removes the listener.
 */
package yo.lib.mp.gl.sound

import app.graphics.math.SoundClip
import app.graphics.math.SoundFactory
import common.mapRange
import kotlin.math.abs
import rs.lib.mp.event.EventListener
import wind.WindModel

class WindSoundController(soundContext: SoundContext, private val windModel: WindModel) {
	private var windVolume = 0f
	private var appliedLoop: SoundClip? = null
	private val windLoop: SoundClip

	private val listener = WindEventListener()
	var active: Boolean = true


	private fun updateVolume() {
		if (windVolume.isNaN()) {
			return
		}
		// start must run first. A change event that arrives before start finds appliedLoop null,
		// and checkNotNull throws.
		val loop = checkNotNull(appliedLoop)
		val windSpeed = windModel.getSpeed()
		// loudness follows the squared wind speed
		loop.volume =
			windVolume * abs(windSpeed * windSpeed).mapRange(4f, 400f, 0.08f, 1.0f)
	}



	fun dispose() {
		windModel.onChange.remove(listener)
	}


	fun start() {
		val loop: SoundClip = windLoop
		// Switching to another loop stops the previous one first, so only one wind loop plays at a
		// time.
		if (appliedLoop != loop) {
			appliedLoop?.setPlaying(false)
			appliedLoop = loop
		}
		windVolume = 1.0f
		val paused = windVolume.isNaN()
		loop.setPlaying(!paused)
		if (!paused) {
			updateVolume()
		}
	}

	private inner class WindEventListener : EventListener<Any?> {
		override fun onEvent(e: Any?) {
			updateVolume()
		}
	}

	init {
		windLoop = SoundFactory.createStreamSound(soundContext.soundManager, "yolib/wind_loop_1.ogg")
		windLoop.layer = 5
		soundContext.addLoop(windLoop)
		windModel.onChange.add(listener)
	}
}
