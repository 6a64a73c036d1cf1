/*
 * Builds a "game" options node with one child, Football, whose three values report every change
 * through invalidateOnChange and are read from and written to JSON under fixed keys.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonHelpers.getBooleanOrDefault
import rs.lib.mp.json.JsonHelpers.getLongOrDefault
import rs.lib.mp.json.JsonHelpers.putBoolean
import rs.lib.mp.json.JsonHelpers.putLong

object GameOptions: OptionsNode("game") {
    val football = Football

    init {
        addChild(football)
    }

    object Football: OptionsNode("football") {
        /**
         * Delegates.observable fires on every assignment, even when the value is unchanged, so
         * each doReadJson run makes three invalidateOnChange calls.
         */
        var isSeen by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isPrizeGranted by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var highScore by Delegates.observable(0L) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(jo: JsonObject?) {
            // These keys must match the ones in doWriteJson so that a written object reads back to
            // the same values.
            isSeen = getBooleanOrDefault(jo, "seen", false)
            isPrizeGranted = getBooleanOrDefault(jo, "prizeGranted", false)
            highScore = getLongOrDefault(jo, "highScore", 0)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            putBoolean(parent, "seen", isSeen)
            putBoolean(parent, "prizeGranted", isPrizeGranted)
            putLong(parent, "highScore", highScore)
        }
    }

}
