/*
 * Holds the shared state that the sound controllers read. refreshFromModel copies the sun, season,
 * night and weather values from the landscape model, and the fields keep their defaults until it
 * runs. Controllers register their loops, stream players and pools here, so setPaused and stopAll
 * reach all of them together. The timer queue schedules the delayed sounds.
 */
package yo.lib.mp.gl.sound

import app.graphics.math.SoundClip
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import app.graphics.math.StreamSound
import app.observable.LandscapeContext
import app.time.TimerQueue
import yo.lib.mp.model.weather.MomentWeather

class SoundContext(var soundManager: SoundManager, private val landscapeContext: LandscapeContext) {
	@JvmField
	var scheduler: TimerQueue? = null
	var weather: MomentWeather? = null
	var sunAltitude = 0.0
	var season: String? = null
	var temperature = 0f
	var windSpeed = 0f
	var precipitation: String? = null
	var isNight = false
	private var cloudCover = 0f
	private val loops = ArrayList<SoundClip>()
	private val players = ArrayList<StreamSound>()
	private val pools = ArrayList<SoundLibrary>()

	fun addLoop(loop: SoundClip) {
		loops.add(loop)
	}

	fun addPlayer(player: StreamSound) {
		players.add(player)
	}

	fun addPool(pool: SoundLibrary) {
		pools.add(pool)
	}

	/**
	 * After this the scheduler is null, so getScheduler and the controllers' checkNotNull calls
	 * throw until a new queue is assigned.
	 */
	fun stopAll() {
		scheduler?.stop()
		scheduler = null
		loops.forEach {
			it.dispose()
		}
		loops.clear()
		players.forEach {
			it.dispose()
		}
		players.clear()
		pools.forEach {
			it.dispose()
		}
		pools.clear()
	}

	fun isBareSeason(): Boolean {
		return "winter" == season || "naked" == season
	}

	open fun refreshFromModel() {
		val model = landscapeContext.momentModel
		sunAltitude = model.astro.sunMoonState.sunPosition.elevation
		season = model.day.seasonId
		isNight = model.isNight()
		val weather = landscapeContext.getWeather()
		cloudCover = weather.sky.overcastTransitionPhase
		this.weather = weather
		temperature = weather.temperature.value
		windSpeed = weather.wind.speed.value
		// Precipitation is reset on each refresh, so it holds the intensity only for rain or hail
		// and stays null for any other precipitation.
		precipitation = null
		val precipitation = weather.sky.precipitation
		if (precipitation.isRain || precipitation.isHail) {
			this.precipitation = precipitation.intensity
		}
	}

	/**
	 * Throws IllegalStateException while no scheduler is set.
	 */
	fun getScheduler(): TimerQueue {
		return checkNotNull(scheduler)
	}

	open fun setPaused(paused: Boolean) {
		scheduler?.setRunning(paused)
		loops.forEach {
			it.enabled = paused
		}
		players.forEach {
			it.setEnabled(paused)
		}
		pools.forEach {
			it.enabled = paused
		}
	}
}
