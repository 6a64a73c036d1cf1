/*
 * Holds a PelsaLixModel and a JSON snapshot of it: reading loads the model and re-serialises it
 * into jsonMapParcel, and writing copies that snapshot rather than the live model.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

object PelsaLixOptions : OptionsNode("pelsaLix") {
    val pelsaLixModel = PelsaLixModel()
    var jsonMapParcel: Map<String, JsonElement>? = null
        set(value) {
            // An equal map returns early, so invalidate runs only when the value differs.
            if (field==value) return
            field = value
            invalidate()
        }

    override fun doReadJson(jo: JsonObject?) {
        val model = pelsaLixModel
        model.readJson(jo)
        // Keep a JSON snapshot of the model so it can be written back unchanged
        val map = LinkedHashMap<String, JsonElement>()
        // The setter compares the still-empty map, so invalidate fires unless the previous
        // snapshot was also empty; filling it afterwards triggers nothing.
        jsonMapParcel = map
        model.writeJson(map)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        jsonMapParcel?.entries?.forEach{parent[it.key] = it.value}
    }

}
