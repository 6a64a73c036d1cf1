package app.compat

import android.os.Bundle
import android.os.Parcelable

/**
 * Converts a map of string keys to various types of values into a `Bundle`.
 */
fun toBundle(map: Map<String, Any>): Bundle {
    val bundle = Bundle()
    return putMapIntoBundle(map, bundle)
}

/**
 * Puts the key-value pairs from the map into the given bundle, preserving the types.
 *
 * @param map The map whose key-value pairs will be added.
 * @param bundle The bundle to which the key-value pairs will be added.
 * @return The updated bundle containing the key-value pairs from the map.
 */
fun putMapIntoBundle(map: Map<String, Any>, bundle : Bundle): Bundle {
    // Only String, Boolean, Double, Int and Parcelable values are accepted. Any other type,
    // including Long or Float, throws an Error partway through, leaving earlier entries already
    // written to the bundle. Existing keys in the bundle are overwritten.
    map.forEach { (key, value) ->
        when (value) {
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Double -> bundle.putDouble(key, value)
            is Int -> bundle.putInt(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            else -> throw Error("$value type NOT supported")
        }
    }
    return bundle
}
