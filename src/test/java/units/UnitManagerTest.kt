/*
 * Tests the global UnitManager. They check that switching the current unit system changes
 * formatted values, that onChange fires once per switch, and that a custom system round-trips
 * through writeCustom and readCustom.
 */
package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.event.EventListener

class UnitManagerTest {

    @After
    fun restoreDefault() {
        // UnitManager is global, so the default is restored to keep "us" from leaking into other
        // tests.
        UnitManager.setCurrent(UnitManager.getDefaultId())
    }

    @Test
    fun valuesFollowTheCurrentSystemAndItsChangeIsAnnounced() {
        UnitManager.setCurrent("metric")
        assertEquals("20", UnitManager.format("temperature", 20f, false))
        // 10 m/s × 3.6 gives 36 km/h, and the last argument adds the unit suffix.
        assertEquals("36 km/h", UnitManager.format("wind_speed", 10f, true))
        assertEquals("2.5 km", UnitManager.format("distance", 2500.0, true))
        var changes = 0
        val listener = EventListener<Any?> { changes++ }
        UnitManager.onChange.add(listener)
        UnitManager.setCurrent("us")
        // The listener is removed right after the single setCurrent, so changes counts only that
        // switch.
        UnitManager.onChange.remove(listener)
        assertEquals(1, changes)
        // 20 × 9/5 + 32 = 68, and -20 gives -4. For distance, 2500 m ≈ 1.55 mi, shown as 1.6.
        assertEquals("68", UnitManager.format("temperature", 20f, false))
        assertEquals("-4", UnitManager.format("temperature", -20f, false))
        assertEquals("29.92 inHg", UnitManager.format("pressure", 1013.25, true))
        assertEquals("1.6 mi", UnitManager.format("distance", 2500, true))
    }

    @Test
    fun customSystemIsStoredAndReadBackIgnoringUnknownUnits() {
        val custom = checkNotNull(UnitManager.getUnitSystem("custom"))
        custom.set("wind_speed", "knot")
        custom.pressureLevel = "location"
        val map = LinkedHashMap<String, JsonElement>()
        custom.writeCustom(map)
        // The in-memory values are overwritten so that readCustom has to restore knot and location
        // from the map.
        custom.set("wind_speed", "mps")
        custom.pressureLevel = "sea"
        // readCustom ignores the unknown temperature unit kelvin, so the temperature stays c.
        map["temperature"] = JsonPrimitive("kelvin")
        custom.readCustom(JsonObject(map))
        assertEquals("knot", custom.getUnit("wind_speed"))
        assertEquals("location", custom.pressureLevel)
        assertEquals("c", custom.getUnit("temperature"))
    }
}
