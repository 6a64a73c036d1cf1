/*
 * Loads and saves the selected unit system, plus a custom system's values, and invalidates the
 * options node whenever the unit manager reports a change.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.core.Logger
import app.core.TimeUtils
import units.UnitManager
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelpers

object UnitSystemOptions : OptionsNode("unitSystem") {

    override fun doReadJson(json: JsonObject?) {
        // A missing selection takes the manager's default id; an id the manager does not know is
        // logged and replaced by "us".
        var id = JsonHelpers.getString(json, "selected") ?: UnitManager.getDefaultId()
        var unitSystem = UnitManager.getUnitSystem(id)
        if (unitSystem == null) {
            Logger.severe("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = checkNotNull(UnitManager.getUnitSystem("us"))
        }
        // Custom values are applied only when the custom system is selected and JSON exists; a
        // missing customUnitSystem object is logged and the system keeps its current values.
        if (id == "custom" && json != null) {
            val customUnitSystem = JsonHelpers.getObject(json, "customUnitSystem")
            if (customUnitSystem == null) {
                Logger.severe("customUnitSystem node missing")
            } else {
                unitSystem.readCustom(customUnitSystem)
                unitSystem.update()
            }
        }

        // Switching the current system and subscribing to its events run on the background thread,
        // so they may not have happened when doReadJson returns.
        TimeUtils.getBackgroundThread().execute {
            UnitManager.setCurrent(id)
            UnitManager.unitManagerEvent.add(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitManager.getUnitSystem()
        val id = unitSystem.id
        JsonHelpers.putString(parent, "selected", id)
        if (id == "custom") {
            val map = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(map)
            unitSystem.writeCustom(map)
        }
    }

    private val onUnitManagerChange = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            invalidate()
        }
    }

}
