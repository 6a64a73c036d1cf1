package yo.lib.gl.town.house

import app.astro.HumanDarkTime
import app.core.FloatRange
import app.core.Logger
import app.math.RangeUtils
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import app.core.TimeUtils
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

open class SimpleHousePart(path: String, distance: Float) : LandscapePart(path) {

	protected lateinit var house: House
	private var currentHumanDark: HumanDarkTime? = null

	private val tempCt = ColorUtils.createTransform()
	private val tempAirCt = ColorUtils.createTransform()

	private var lastRandomisedDay:Long = 0

	init {
		this.distance = distance
	}


	private fun addRooms() {
		doAddRooms()
	}

	private fun randomiseRoomDark(room: Room) {
		// Threshold lands in (0.4, 0.7], so rooms go dark at different luminances.
		room.light.luminanceDark = .7f - (Math.random() * .3).toFloat()
	}

	private fun reflectDay() {
		val date = context.moment.date
		// Rooms are re-randomised at most once per day; resetting lastRandomisedDay to 0 forces
		// the next call through.
		val daysBetween = TimeUtils.deltaDays(lastRandomisedDay, date)
		if (daysBetween == 0L) return
		lastRandomisedDay = date
		currentHumanDark = context.moment.sunHumanDarkTime

		for (room in house.rooms) {
			// Type 1 rooms get random wake and sleep hours, type 2 rooms take fixed hours from the
			// room.
			when (room.type) {
				1 -> updateLivingRoomDarkAndSleep(room)
				2 -> updateShopRoomDarkAndSleep(room)
				else -> Logger.severe("Unexpected room type: " + room.type)
			}
		}
	}

	private fun reflectTime() {
		val localRealHour = context.localTime.localRealHour
		house.setRealHour(localRealHour)
	}

	/**
	 * Day comes first so rooms have their thresholds and hours before the hour and light are
	 * applied.
	 */
	private fun totalUpdate() {
		reflectDay()
		reflectTime()
		updateLight()
	}

	private fun updateLight() {
		LandscapeContext.fillColorTransform(context, tempCt, distance)
		LandscapeContext.fillColorTransform(context, tempAirCt, distance, "light")
		val isNight = context.light.isNight
		val luminance = context.light.luminance
		val awning = container.getChildByNameOrNull("awning")
		if (awning != null) {
			// Awning is assumed to be a container; any other type throws here.
			awning as DisplayObjectContainer
			awning.interactive = false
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
			LandscapeContext.fillColorTransform(context, colorTransform, distance, "snow")
			snowMc.applyColorTransform()
		}
		doUpdateLight(tempCt, tempAirCt, isNight)
	}

	protected fun updateNeonLight(neon: DisplayObject, transform:FloatArray?, transformAir: FloatArray?, isNight: Boolean) {
		// A container with children switches between "day" and "night" children; anything else
		// gets a transform copied onto itself.
		if (neon is DisplayObjectContainer && neon.children.size != 0) {
			val day = neon.getChildByName("day")
			day.visible = !isNight
			if (day.visible) {
				day.colorTransform = transform
			}
			val night = neon.getChildByName("night")
			night.visible = isNight
			if (night.visible) {
				night.colorTransform = transformAir
			}
		} else {
			val colorTransform = neon.requestColorTransform()
			// Throws if the transform chosen for the current day or night phase is null.
			val ct = checkNotNull(if (isNight) transformAir else transform)
			ColorUtils.transform.copy(ct, colorTransform)
			neon.applyColorTransform()
		}
	}

	private fun updateLivingRoomDarkAndSleep(room: Room) {
		randomiseRoomDark(room)
		doRandomiseWakeSleep(room)
	}

	protected open fun doRandomiseWakeSleep(room:Room) {

		val light = room.light
		light.timeWake = RangeUtils.random(LIVING_WAKE_RANGE) % 24
		// Sleep range reaches 25, so the modulo maps hours past midnight into 0..1; wake times
		// 6..10 are unchanged.
		light.timeSleep = RangeUtils.random(LIVING_SLEEP_RANGE) % 24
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
		house.distance = distance
		house.attach(container)
		house.play = isPlay
		// Reattaching forces a fresh daily randomisation.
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
		if (delta.full) {
			val momentDelta = delta.momentDelta
			if (momentDelta != null) {
				val location = momentDelta.location
				// A location switch resets the day so rooms re-randomise for the new place.
				if (location != null && location.switched) {
					lastRandomisedDay = 0
				}
			}
			totalUpdate()
			return
		}

		// Partial changes update only the affected aspect.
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
