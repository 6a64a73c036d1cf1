/*
 * Persists one sound setting, the volume, under the "sound" options node; reading falls back to
 * VOLUME (0.5) when the key is missing, and each assignment goes through invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers

object SoundOptions : OptionsNode("sound") {
    const val VOLUME = 0.5f

    override fun doReadJson(json: JsonObject?) {
        volume = JsonHelpers.getFloatOrDefault(json, "volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelpers.putFloat(parent, "volume", volume)
    }

    var volume: Float by Delegates.observable(VOLUME) { property, old, new ->
        invalidateOnChange(property, old, new)
    }
}
