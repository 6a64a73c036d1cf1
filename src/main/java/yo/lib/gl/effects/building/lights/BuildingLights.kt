package yo.lib.gl.effects.building.lights

import app.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationInfo
import kotlin.random.Random

/**
 * The lit windows of one building. By day every window is dark; once the sun is below the
 * horizon at the location, each room is lit or dark by the local hour: homes (the default type)
 * are lit most in the evening and few late at night, offices and shops ([TYPE_BUSINESS]) while
 * people work, and hardly at all on weekends and deep in the night. Each room keeps its own
 * threshold, so the same rooms stay lit from one update to the next. While playing, the lights
 * follow the moment as it changes.
 */
class BuildingLights(capacity: Int) : DisplayObjectContainer() {
    @JvmField
    val windowSheet = BuildingWindowSheet(capacity)

    /**
     * [TYPE_LIVING] or [TYPE_BUSINESS].
     */
    @JvmField
    var type = TYPE_LIVING

    private var airColorTransform: FloatArray? = null
    private var play = false
    private val roomThresholds = ArrayList<Float>()

    private val momentListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            update()
        }
    }

    var moment: Moment? = null
        set(value) {
            if (field !== value) {
                if (play) field?.onChange?.removeListener(momentListener)
                field = value
                if (play) value?.onChange?.addListener(momentListener)
            }
            update()
        }

    var locationInfo: LocationInfo? = null
        set(value) {
            field = value
            update()
        }

    init {
        addChild(windowSheet)
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        val moment = moment ?: return
        if (value) moment.onChange.addListener(momentListener) else moment.onChange.removeListener(momentListener)
    }

    fun updateAirColorTransform(value: FloatArray?) {
        airColorTransform = value?.copyOf()
        update()
    }

    /**
     * The share of rooms lit now, 0 by day.
     */
    private fun getLitShare(): Float {
        val moment = moment ?: return 0f
        val info = locationInfo ?: return 0f
        if (!info.isNightAtGmt(moment.getGmt())) return 0f
        val localTime = moment.getLocalTime()
        val hour = TimeUtils.getHoursOfDay(localTime)
        if (type == TYPE_BUSINESS) {
            if (info.isWeekend(localTime)) return 0.1f
            return when {
                hour >= 8f && hour < 19f -> 0.8f
                hour >= 19f && hour < 22f -> 0.35f
                else -> 0.05f
            }
        }
        return when {
            hour >= 17f && hour < 23f -> 0.75f
            hour >= 23f || hour < 1f -> 0.4f
            hour >= 1f && hour < 5f -> 0.1f
            else -> 0.45f
        }
    }

    private fun update() {
        if (!windowSheet.isComplete || isDisposed) return
        while (roomThresholds.size < windowSheet.currentRoomCount) {
            roomThresholds.add(Random.nextFloat())
        }
        val share = getLitShare()
        windowSheet.update({ room -> room < roomThresholds.size && roomThresholds[room] < share }, airColorTransform)
    }

    override fun doDispose() {
        setPlay(false)
        super.doDispose()
    }

    companion object {
        const val TYPE_LIVING = 1
        const val TYPE_BUSINESS = 2
    }
}
