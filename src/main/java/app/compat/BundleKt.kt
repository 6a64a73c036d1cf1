package app.compat

import android.os.Bundle
import java.util.LinkedHashMap

/**
 * Extracts a required [String] value from the [Bundle] for the given [key].
 *
 * Throws an [IllegalStateException] if the value is null or not present in the [Bundle].
 *
 * @param key The key for which the [String] value is to be extracted.
 * @return The non-null [String] value associated with the given [key].
 */
fun Bundle.getRequiredString(key: String): String = checkNotNull(getString(key))

/**
 * Converts a [Bundle] into a [Map] where keys are [String] and values are [Any].
 * It ensures that only non-null values are included in the resulting map.
 *
 * @return A [Map] containing all non-null entries from the [Bundle].
 */
fun Bundle.bundleToMap(): Map<String, Any> {
    val map = LinkedHashMap<String, Any>()
    for (key in this@bundleToMap.keySet()) {
        // Entries whose value is null are dropped, so the map can hold fewer keys than the bundle.
        // The LinkedHashMap keeps the bundle's key iteration order.
        this@bundleToMap.get(key)?.let { value ->
            map.put(key, value)
        }
    }
    return map
}
