/*
 * Drives a House inside a landscape part: it builds the house and its rooms, attaches the house to
 * the part's container, and keeps its hour, lights and per-room darkness and sleep schedule in
 * step with the landscape context. Context changes are routed to three methods. reflectDay()
 * re-randomises each room at most once per calendar day. reflectTime() passes the local real hour
 * to the house. updateLight() tints the awning, neon, house and snow. Subclasses add rooms in
 * doAddRooms(), may override wake/sleep randomising and may add tinting in doUpdateLight().
 * doInit() must run before doAttach(), because house is lateinit.
 */
package yo.lib.gl.town.house

import app.core.FloatRange
import app.core.Logger
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.core.TimeUtils
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

open class SimpleHousePart(path: String, distance: Float) : LandscapePart(path) {

	protected lateinit var house: House

	private val tempCt = ColorTransforms.create()
	private val tempAirCt = ColorTransforms.create()

	/**
	 * A value of 0 forces the next reflectDay() to re-randomise; it is reset on attach and on a
	 * location change.
	 */
	private var lastRandomisedDay:Long = 0

	init {
		setDistance(distance)
	}


	private fun addRooms() {
		doAddRooms()
	}

	private fun randomiseRoomDark(room: Room) {
		// Math.random() returns a value in [0, 1), so the threshold lies in (0.4, 0.7]; a draw of
		// 0.5 gives 0.55.
		room.light.luminanceDark = .7f - (Math.random() * .3).toFloat()
	}

	private fun reflectDay() {
		val date = context.moment.getLocalTime()
		// A delta of 0 days keeps the rooms' current randomised values.
		val daysBetween = TimeUtils.deltaDays(lastRandomisedDay, date)
		if (daysBetween == 0L) return
		lastRandomisedDay = date

		for (room in house.rooms) {
			// Type 1 rooms get random living-room wake and sleep times, type 2 rooms take the
			// room's own times, and any other type is only logged.
			when (room.type) {
				1 -> updateLivingRoomDarkAndSleep(room)
				2 -> updateShopRoomDarkAndSleep(room)
				else -> Logger.severe("Unexpected room type: " + room.type)
			}
		}
	}

	private fun reflectTime() {
		val localRealHour = context.moment.getLocalRealHour()
		house.setRealHour(localRealHour)
	}

	/**
	 * The day is randomised before the hour and the light are applied, so both see this day's room
	 * values.
	 */
	private fun totalUpdate() {
		reflectDay()
		reflectTime()
		updateLight()
	}

	private fun updateLight() {
		context.fillColorArray(tempCt, getDistance())
		// Both arrays are computed once per call and shared by the awning, neon, house and
		// doUpdateLight(); the "light" variant is used for the night state of the neon.
		context.fillColorArray(tempAirCt, getDistance(), "light")
		val isNight = context.skyLightModel.isDark()
		val luminance = ColorUtil.brightness(context.skyLightModel.currentColor)
		val awning = container.getChildByNameOrNull("awning")
		if (awning != null) {
			awning as DisplayObjectContainer
			awning.isInteractive = false
			awning.colorTransform = tempCt
		}
		val neon = container.getChildByNameOrNull("neon")
		if (neon != null) {
			updateNeonLight(neon, tempCt, tempAirCt, isNight)
		}
		house.updateLight(tempCt, tempAirCt, luminance)
		val snowMc: DisplayObject? = house.snowMc
		if (snowMc != null) {
			val colorTransform = snowMc.requestColorTransform()
			context.fillColorArray(colorTransform, getDistance(), "snow")
			snowMc.applyColorTransform()
		}
		doUpdateLight(tempCt, tempAirCt, isNight)
	}

	protected fun updateNeonLight(neon: DisplayObject, transform:FloatArray?, transformAir: FloatArray?, isNight: Boolean) {
		// A neon container with children switches between its "day" and "night" children. A plain
		// object instead gets one transform copied in, and the copy throws if that transform is
		// null.
		if (neon is DisplayObjectContainer && neon.children.size != 0) {
			val day = neon.getChildByName("day")
			day.isVisible = !isNight
			if (day.isVisible) {
				day.colorTransform = transform
			}
			val night = neon.getChildByName("night")
			night.isVisible = isNight
			if (night.isVisible) {
				night.colorTransform = transformAir
			}
		} else {
			val colorTransform = neon.requestColorTransform()
			val ct = checkNotNull(if (isNight) transformAir else transform)
			ct.copyInto(colorTransform)
			neon.applyColorTransform()
		}
	}

	private fun updateLivingRoomDarkAndSleep(room: Room) {
		randomiseRoomDark(room)
		doRandomiseWakeSleep(room)
	}

	protected open fun doRandomiseWakeSleep(room:Room) {

		val light = room.light
		// % 24 keeps the values inside the 0..24 range that RoomLight.update checks; a sleep draw
		// of 24.5 becomes 0.5.
		light.timeWake = LIVING_WAKE_RANGE.random() % 24
		light.timeSleep = LIVING_SLEEP_RANGE.random() % 24
		// About 5% of living rooms never sleep.
		light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE
	}

	private fun updateShopRoomDarkAndSleep(room: Room) {
		val light = room.light
		randomiseRoomDark(room)
		light.timeWake = room.wakeTime
		light.timeSleep = room.sleepTime
	}

	override fun doAttach() {
		val container = container
		house.name = container.name
		house.distance = getDistance()
		house.attach(container)
		house.play = isPlay
		// Reset so that the first totalUpdate() randomises the rooms even when the day has not
		// changed.
		lastRandomisedDay = 0
		totalUpdate()
	}

	override fun doDetach() {
		house.detach()
	}

	override fun doDispose() {
		house.dispose()
	}

	override fun doInit() {
		house = House(this)
		addRooms()
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// A full delta refreshes everything, and a location change also forces the day to be
		// re-randomised.
		if (delta.all) {
			val momentDelta = delta.momentDelta
			if (momentDelta != null) {
				if (momentDelta.location) {
					lastRandomisedDay = 0
				}
			}
			totalUpdate()
			return
		}

		// Partial deltas refresh only the aspects that changed.
		if (delta.day) {
			reflectDay()
		}


		val momentDelta = delta.momentDelta
		if (momentDelta != null && momentDelta.moment) {
			reflectTime()
		}

		if (delta.light) {
			updateLight()
		}
	}

	override fun doPlay(play: Boolean) {
		house.play = play
	}

	protected open fun doAddRooms() {
	}

	protected open fun doUpdateLight(ct: FloatArray?, airCt: FloatArray?, isNight: Boolean) {
	}

	companion object {
		const val LIVING_ROOM_NO_SLEEP_CHANCE = .05f
		private val LIVING_SLEEP_RANGE = FloatRange(20f, 25f)
		private val LIVING_WAKE_RANGE = FloatRange(6f, 10f)
	}
}
