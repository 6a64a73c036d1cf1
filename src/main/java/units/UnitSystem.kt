package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.json.JsonHelpers

/**
 * A unit for each aspect of [UnitAspects.ids] and the level pressure is shown for ("sea" or
 * "location"). Only the "custom" system is edited and stored.
 */
class UnitSystem(val id: String, val name: String, units: Map<String, String>, var pressureLevel: String = "sea") {
    private val units = LinkedHashMap(units)

    /** Celsius systems; their temperatures are shown without a degree sign where space is short. */
    val isMetric: Boolean
        get() = getUnit("temperature") == "c"

    fun getUnit(aspectId: String): String = units[aspectId] ?: throw IllegalArgumentException("unknown aspect, aspectId=$aspectId")

    fun set(aspectId: String, unitId: String) {
        units[aspectId] = unitId
    }

    /** Tells the views when this is the system they show. */
    fun update() {
        if (UnitManager.getUnitSystem() === this) UnitManager.onChange.dispatch(Event(Event2.CHANGE))
    }

    /** Shows the edits and has the options store them. */
    fun save() {
        update()
        UnitManager.unitManagerEvent.dispatch(Event2(Event2.CHANGE))
    }

    fun readCustom(json: JsonObject) {
        for (aspectId in units.keys) {
            val unitId = JsonHelpers.getString(json, aspectId) ?: continue
            if (AspectOptions.instance.getOptions(aspectId).containsKey(unitId)) units[aspectId] = unitId
        }
        pressureLevel = JsonHelpers.getString(json, "pressureLevel") ?: pressureLevel
    }

    fun writeCustom(map: MutableMap<String, JsonElement>) {
        for ((aspectId, unitId) in units) JsonHelpers.putString(map, aspectId, unitId)
        JsonHelpers.putString(map, "pressureLevel", pressureLevel)
    }
}
