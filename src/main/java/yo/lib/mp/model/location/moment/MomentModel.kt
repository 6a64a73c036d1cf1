package yo.lib.mp.model.location.moment

import app.core.ThreadUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

/**
 * A [Location] at a [Moment]: the moment's weather, day, sun and moon. A change of the location,
 * its weather or the moment is gathered in a [MomentModelDelta] and sent on [onChange] by [apply].
 */
class MomentModel(@JvmField val location: Location, val name: String) {
    @JvmField
    val onChange = Signal<Event2>()
    @JvmField
    val moment = Moment()
    @JvmField
    val weather = MomentWeather()
    @JvmField
    val day = MomentDay(this)
    @JvmField
    val astro = MomentAstro(this)
    @JvmField
    val weatherController = MomentWeatherController(this)

    private var delta: MomentModelDelta? = null
    private var isDisposed = false

    /**
     * A disabled model keeps gathering changes but does not apply them; enabling it applies
     * everything anew.
     */
    private var enabled = true

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (!value) return
        requestDelta().all = true
        apply()
    }

    private val onLocationChange = EventListener<Event> { e ->
        val locationDelta = (e as DeltaEvent).delta as LocationDelta
        val delta = requestDelta()
        if (locationDelta.all || locationDelta.switched || locationDelta.home || locationDelta.info) {
            delta.location = true
            delta.all = true
        }
        if (locationDelta.weather != null) delta.weather = true
        apply()
    }

    private val onMomentChange = EventListener<Event> {
        val delta = requestDelta()
        delta.all = true
        delta.moment = true
        delta.astro = true
        apply()
    }

    init {
        location.onChange.addListener(onLocationChange)
        moment.onChange.addListener(onMomentChange)
        // The moment takes the time zone of a location that is selected already.
        val delta = requestDelta()
        delta.all = true
        delta.location = true
        apply()
    }

    fun requestDelta(): MomentModelDelta {
        var result = delta
        if (result == null) {
            result = MomentModelDelta()
            delta = result
        }
        return result
    }

    /**
     * Marks everything changed; the next [apply] recomputes all.
     */
    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * Brings the moment's time zone, day, astro and weather up to date and dispatches the changes.
     */
    fun apply() {
        if (isDisposed || !enabled) return
        val delta = delta ?: return
        val info = location.getInfo()
        if (info != null && delta.location) {
            moment.setTimeZone(info.timeZone)
        }
        astro.update()
        // the day flags its change on this delta
        day.apply()
        this.delta = null
        if (delta.all || delta.weather) {
            weatherController.update()
            delta.weather = true
        }
        onChange.dispatch(DeltaEvent(Event2.CHANGE, delta))
    }

    /**
     * Night is when the sun is below the horizon.
     */
    fun isNight(): Boolean = astro.getSunMoonState().sun.elevation < 0

    /**
     * Starts a current weather load when the location has no current weather or it expired.
     */
    fun requestWeatherIfNeeded() {
        val current = location.weather.current
        if (location.mainId == null) return
        if (current.have() && !current.isExpired()) return
        ThreadUtils.backgroundThread.post { current.loadWeather(false) }
    }

    fun dispose() {
        isDisposed = true
        location.onChange.removeListener(onLocationChange)
        moment.onChange.removeListener(onMomentChange)
        astro.dispose()
    }

    override fun toString(): String = "MomentModel($name), location=${location.id}"
}
