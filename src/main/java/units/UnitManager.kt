/*
 * Keeps a fixed table of unit systems keyed by id, and a current system taken at start from the
 * device locale's country. setCurrent switches systems and fires two signals: onChange so views
 * redraw, and unitManagerEvent so the choice gets stored. format converts a base value through
 * AspectOptions into the current system's unit for the aspect. It then rounds the result to that
 * unit's number of decimals and adds the UnitLabels symbol.
 */
package units

import java.math.BigDecimal
import java.util.Locale
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal

/**
 * Holds the unit systems and the current one, and formats values given in base units (°C, hPa,
 * m/s, m) in the current system's units.
 */
object UnitManager {
    /**
     * Only russia passes a pressure level; the others keep "sea".
     */
    private val systems = listOf(
        UnitSystem("us", "US", units("f", "inhg", "mph", "mile")),
        UnitSystem("metric", "Metric", units("c", "hpa", "kph", "km")),
        UnitSystem("uk", "UK", units("c", "mbar", "mph", "mile")),
        UnitSystem("finland", "Finland", units("c", "hpa", "mps", "km")),
        UnitSystem("russia", "Russia", units("c", "mmhg", "mps", "km"), "location"),
        UnitSystem("custom", "Custom", units("c", "hpa", "kph", "km"))).associateBy { it.id }

    /**
     * getDefaultId only returns ids that are in the table, so this check holds at start.
     */
    private var current = checkNotNull(systems[getDefaultId()])

    /** Dispatched when the units shown change. */
    @JvmField
    val onChange = Signal<Event>()

    /** Dispatched when the selection or the custom system changes and must be stored. */
    @JvmField
    val unitManagerEvent = Signal<Event2>()

    private fun units(temperature: String, pressure: String, windSpeed: String, distance: String) =
        mapOf("temperature" to temperature, "pressure" to pressure, "wind_speed" to windSpeed, "distance" to distance)

    /** The system of the device's country. */
    fun getDefaultId(): String = when (Locale.getDefault().country) {
        "US", "LR", "MM" -> "us"
        "GB" -> "uk"
        "FI" -> "finland"
        "RU" -> "russia"
        else -> "metric"
    }

    @JvmStatic
    fun getUnitSystem(): UnitSystem = current

    @JvmStatic
    fun getUnitSystem(id: String): UnitSystem? = systems[id]

    @JvmStatic
    fun setCurrent(id: String) {
        val system = systems[id] ?: throw IllegalArgumentException("unknown unit system, id=$id")
        // Selecting the current system again fires no signals.
        if (system === current) return
        current = system
        onChange.dispatch(Event(Event2.CHANGE))
        unitManagerEvent.dispatch(Event2(Event2.CHANGE))
    }

    /**
     * Throws for an aspect the system holds no unit for, such as pressureLevel.
     */
    fun format(aspectId: String, value: Number, withUnit: Boolean): String =
        formatInUnit(aspectId, value, withUnit, current.getUnit(aspectId))

    fun formatInUnit(aspectId: String, value: Number, withUnit: Boolean, unitId: String): String {
        // Throws IllegalArgumentException for a unit the aspect doesn't list.
        val converted = AspectOptions.instance.convert(aspectId, unitId, value.toDouble())
        if (converted.isNaN()) return "?"
        // inHg values are small (1013 hPa gives about 29.91), so they keep two decimals; km and
        // mile keep one, and every other unit is a whole number.
        val digits = when (unitId) {
            "inhg" -> 2
            "km", "mile" -> 1
            else -> 0
        }
        // Rounds through a scaled long: 1500 m in km is 1.5, round(15) at scale 1 gives 1.5.
        // stripTrailingZeros turns 12.0 into 12, and toPlainString prints 1200 rather than 1.2E+3.
        var text = BigDecimal.valueOf(Math.round(converted * Math.pow(10.0, digits.toDouble())), digits).stripTrailingZeros().toPlainString()
        if (withUnit) text += " " + UnitLabels.getLabel(unitId)
        return text
    }
}
