package yo.lib.mp.model.landscape.pelsaLix

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers

/**
 * The egg hunt: EGG_COUNT eggs hidden in the landscapes, which of them are found, whether the hunt
 * is on and whether its welcome was seen. Saved in the options under "pelsaLix".
 */
class PelsaLixModel {
    @JvmField
    val onChange = Signal<Any?>()
    @JvmField
    val onEggFound = Signal<Any?>()
    @JvmField
    val onEnabledChange = Signal<Any?>()

    private val eggs = Array(EGG_COUNT) { Egg(it + 1) }

    private var enabled = false

    var isWelcomeSeen = false

    fun isEnabled(): Boolean = enabled

    fun getEgg(id: Int): Egg = eggs[id - 1]

    fun findMissingEggsCount(): Int = eggs.count { !it.isFound }

    /**
     * The first missing egg of the given landscape, else the first missing egg of any landscape;
     * null when all are found.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        return eggs.firstOrNull { !it.isFound && it.landscapeId == landscapeId } ?: eggs.firstOrNull { !it.isFound }
    }

    /**
     * Hides all eggs again and turns the hunt on.
     */
    fun restart() {
        eggs.forEach { it.isFound = false }
        if (!enabled) {
            enabled = true
            onEnabledChange.dispatch(null)
        }
        onChange.dispatch(null)
    }

    fun readJson(json: JsonObject?) {
        enabled = JsonHelpers.getBooleanOrDefault(json, "enabled", false)
        isWelcomeSeen = JsonHelpers.getBooleanOrDefault(json, "welcomeSeen", false)
        val found = JsonHelpers.getArray(json, "found")?.mapNotNull { it.jsonPrimitive.intOrNull }?.toSet() ?: emptySet()
        eggs.forEach { it.isFound = it.id in found }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putBoolean(map, "enabled", enabled)
        JsonHelpers.putBoolean(map, "welcomeSeen", isWelcomeSeen)
        JsonHelpers.putArray(map, "found", JsonArray(eggs.filter { it.isFound }.map { JsonPrimitive(it.id) }))
    }

    companion object {
        const val EGG_COUNT = 15
    }
}
