/*
 * Each function forwards its receiver as the first argument, with its other arguments unchanged,
 * to the JsonHelpers function of the same name, so reading from an element, serializing, parsing
 * strings and writing into a mutable field map share one implementation.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Extension forms of [JsonHelpers], with the same rules. */

fun JsonElement?.getString(name: String): String? = JsonHelpers.getString(this, name)

/**
 * The getters take a nullable receiver, so lookups can be chained without safe calls; what a null
 * yields is decided in JsonHelpers.
 */
fun JsonElement?.getObject(path: String): JsonObject? = JsonHelpers.getObject(this, path)

fun JsonElement?.getBooleanOrDefault(name: String, default: Boolean): Boolean =
    JsonHelpers.getBooleanOrDefault(this, name, default)

fun JsonElement?.getIntOrDefault(name: String, default: Int): Int = JsonHelpers.getIntOrDefault(this, name, default)

fun JsonElement?.getLongOrDefault(name: String, default: Long): Long = JsonHelpers.getLongOrDefault(this, name, default)

fun JsonElement?.toJsonString(): String = JsonHelpers.toJsonString(this)

/**
 * Unlike tryParseArray, this takes a non-null receiver and returns a non-null JsonElement.
 */
fun String.parseJson(): JsonElement = JsonHelpers.parseJson(this)

fun String?.tryParseArray(): JsonArray? = JsonHelpers.tryParseArray(this)

/**
 * The setters extend any MutableMap<String, JsonElement>; only putString accepts a null value.
 */
fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonHelpers.putString(this, key, value)

fun MutableMap<String, JsonElement>.putBoolean(key: String, value: Boolean) = JsonHelpers.putBoolean(this, key, value)

fun MutableMap<String, JsonElement>.putInt(key: String, value: Int) = JsonHelpers.putInt(this, key, value)

fun MutableMap<String, JsonElement>.putLong(key: String, value: Long) = JsonHelpers.putLong(this, key, value)

fun MutableMap<String, JsonElement>.putBooleanIfDiffers(key: String, value: Boolean, default: Boolean) =
    JsonHelpers.putBooleanIfDiffers(this, key, value, default)
