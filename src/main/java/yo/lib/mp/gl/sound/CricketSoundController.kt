/*
 * Plays a looping cricket stream and sets its volume from the sun altitude, but only while the
 * season, time, weather and temperature allow it.
 */
package yo.lib.mp.gl.sound

import app.graphics.math.StreamSound

class CricketSoundController(soundContext: SoundContext) : SoundController(soundContext) {
	private val player = StreamSound.createSound(soundContext.soundManager, "yolib/crickets_loop_1").apply { setLooping(true) }


	init {
		soundContext.addPlayer(player)
	}

	fun update() {
		var volume = Float.NaN
		val soundContext = soundContext
		val weather = checkNotNull(soundContext.weather)
		// The conditions are: not winter or naked season, not night, no rain or hail, temperature
		// unknown or above 5, and the sky not overcast.
		if (!soundContext.isBareSeason() && !soundContext.isNight && soundContext.precipitation == null && (soundContext.temperature.isNaN() || soundContext.temperature > 5) && !weather.sky.isOvercast) {
			volume = VolumeCurve.toVolume(soundContext.sunAltitude)
		}
		player.setPaused(!volume.isNaN())
		if (!volume.isNaN()) {
			// The curve value is scaled by 0.04 in total.
			player.setVolume(0.01f * volume * 2.0f * 2.0f)
		}
	}

}
