/*
 * Decides whether one room's light is on from the house luminance, the hour checked against the
 * room's wake and sleep times, an optional random "visited" cycle and an optional selection
 * override. update() recomputes the state and dispatches onSwitch when the state changes. The
 * visited cycle runs on a DelayedTask in the house ticker's timer queue. When that task expires it
 * flips visited and calls update() again, and update() in turn starts or removes the task through
 * updateVisitedTimer(). Callers set time, timeWake and timeSleep before calling update(), which
 * logs any value outside 0..24.
 */
package yo.lib.gl.town.house

import app.core.Logger
import app.time.DateFormat2
import app.time.DelayedTask
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

class RoomLight(private val room: Room) {
	private var isSelected = false
	/**
	 * isDark is set when the house luminance is below this value; with 0.5, a luminance of 0.4
	 * counts as dark.
	 */
	var luminanceDark = 0.5f // if higher, then it is dark

	@JvmField
	var on = false
	private var visitedSwitchEvent:DelayedTask? = null

	@JvmField
	var onSwitch = Signal<Event2>();

	/**
	 * While this is NaN, isVisitedSwitching is false because NaN < 1f is false, so no visited
	 * timer runs until setVisitedStyle() is called.
	 */
	private var visitedChance = Float.NaN
	private var visitedMaxPeriodMs:Long = -1
	private var visitedSwitchMs:Long = -1
	private var visited = true
	private var isSelectionSet = false
	private var sleep = false
	var isDark = false
		private set


	@JvmField
	var debugOn = false
	@JvmField
	var noSleep = false
	var time:Float = 0f
	@JvmField
	var timeWake:Float = 0f
	@JvmField
	var timeSleep:Float = 0f

	/**
	 * A chance of 1 or more means the room is always visited, so no switching is needed.
	 */
	private val isVisitedSwitching:Boolean get() = isDark && !sleep && visitedChance < 1f

	/**
	 * Visited spans last up to chance * maxPeriod and unvisited spans up to (1 - chance) *
	 * maxPeriod: a chance of 0.8 with 10000 ms gives up to 8000 ms lit and up to 2000 ms unlit.
	 */
	private fun randomiseNextVisitedSwitch() {
		visitedSwitchMs = if (visited) {
			val value = visitedChance * visitedMaxPeriodMs
			(value * Math.random()).toLong()
		} else {
			val value = (1 - visitedChance) * visitedMaxPeriodMs
			(value * Math.random()).toLong()
		}
	}

	private fun scheduleNextVisitedSwitch() {
		// At most one task is pending at a time; the task clears this handle itself when it runs.
		if (this.visitedSwitchEvent != null) return
		val timerQueue = this.room.house.ticker.timerQueue
		this.visitedSwitchEvent = timerQueue.addEvent(object: DelayedTask(visitedSwitchMs) {
			override fun run(isCancelled: Boolean) {
				visitedSwitchEvent = null
				visited = !visited
				if (isCancelled) return
				if (room.isDisposed) return
				randomiseNextVisitedSwitch()
				update()
			}
		})
	}

	/**
	 * Starts or removes the task only when its presence differs from what isVisitedSwitching
	 * requires.
	 */
	private fun updateVisitedTimer() {
		val needed = isVisitedSwitching
		val has = visitedSwitchEvent != null
		val equal = has == needed
		if (equal) return
		if (isVisitedSwitching) {
			scheduleNextVisitedSwitch()
		} else {
			room.house.ticker.timerQueue.removeEvent(checkNotNull(visitedSwitchEvent))
		}
	}

	fun setSelected(value: Boolean) {
		isSelectionSet = true
		isSelected = value
		update()
	}

	/**
	 * "chance" - higher the value the more probable the light is to be visited
	 * "maxPeriodMs" - maximum time it can go dark or light
	 * The actual time is randomized within the interval.
	 */
	fun setVisitedStyle(chance: Float, maxPeriodMs: Long) {
		if (chance < 0 || chance > 1) Logger.severe("chance is out of bounds, value=" + chance)
		visitedChance = chance
		visitedMaxPeriodMs = maxPeriodMs
		visited = Math.random() < visitedChance
		randomiseNextVisitedSwitch()
		updateVisitedTimer()
	}

	fun update() {
		if (time < 0 || time > 24 || java.lang.Float.isNaN(time)) {
			Logger.severe("RoomLight.update(), time is out of range, value=" + time)
		}

		if (timeSleep < 0 || timeSleep > 24) {
			Logger.severe("RoomLight.update(), timeSleep is out of range, value=" + timeSleep)
		}

		if (timeWake < 0 || timeWake > 24) {
			Logger.severe("RoomLight.update(), timeWake is out of range, value=" + timeWake)
		}

		val luminance = room.house.luminance
		isDark = luminance < luminanceDark

		// Sleep is forced when either the wake or the sleep time is NaN; noSleep skips only the
		// hour check.
		sleep = (timeWake.isNaN() || timeSleep.isNaN()) || !noSleep && DateFormat2.isBetween(time, timeSleep, timeWake)

		// && binds before ||, so debugOn lights the room regardless of darkness, sleep or visits.
		var needLight = isDark && !sleep && visited || debugOn

		// Up to luminance 0.7 the selection alone decides the light, and onSwitch fires on every
		// such update, and again below if on also changes.
		if (isSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			needLight = isSelected
			onSwitch.dispatch(null)
		}

		if (on != needLight) {
			on = needLight
			onSwitch.dispatch(null)
		}

		updateVisitedTimer()
	}

	companion object {
		// selection overrides the light only up to this luminance
		const val MAX_DARK_LUMINANCE = .7f

	}

}
