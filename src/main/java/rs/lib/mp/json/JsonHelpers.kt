/*
 * Reads and writes typed values in kotlinx.serialization JSON trees where the element may be
 * missing or null. Most getters treat the element as an object and convert the named member. When
 * the member is absent or not convertible, they fall back to null, NaN or a caller default.
 * Several setters write into a plain mutable map and remove the key rather than storing null, NaN
 * or a default value. Parsing uses a lenient Json instance and text output a pretty or compact
 * one, each built on every call from the shared builder lambdas.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonHelpers {
    /** Typed functions for kotlinx.serialization JsonElement tree */

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        // A null value removes any earlier entry instead of storing a JSON null, so readers see
        // the key as absent.
        if (value == null) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, value: JsonArray?) {
        if (value != null) {
            map[key] = value
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) {
        if (value != null) {
            map[key] = value
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putBooleanIfDiffers(
        map: MutableMap<String, JsonElement>,
        key: String,
        value: Boolean,
        default: Boolean
    ) {
        // Only values that differ from the default are written: value=true with default=false
        // stores true, while value=false with default=false removes the key, so readers fall back
        // to their own default.
        if (value == default) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(value)
        }
    }

    @JvmStatic
    fun toJsonString(element: JsonElement?): String {
        // A null element yields the four-character text null rather than throwing; any other
        // element is pretty-printed with indentation.
        if (element == null) return "null"
        return Json(builderAction = PrettyJsonConfig).encodeToString(JsonElement.serializer(), element)
    }

    @JvmStatic
    fun toJsonTextWithDefaults(e: JsonElement): String {
        // Output is compact because prettyPrint is not set; the element must be an object, since
        // jsonObject throws for arrays, primitives and JsonNull.
        return Json(builderAction = EncodeDefaultsJsonConfig).encodeToString(JsonElement.serializer(), e.jsonObject)
    }

    @JvmStatic
    fun toNullableJsonString(element: JsonElement?): String? {
        // Only null maps to null; a non-null element goes through toJsonTextWithDefaults and so
        // must be an object.
        if (element == null) return null
        return toJsonTextWithDefaults(element)
    }

    @JvmStatic
    fun getArray(element: JsonElement?, name: String): JsonArray? {
        // A null element or missing key gives null; a present value that is not an array,
        // including a JSON null, makes jsonArray throw.
        val value = element?.let { it.jsonObject }?.get(name) ?: return null
        return value.jsonArray
    }

    @JvmStatic
    fun getString(element: JsonElement?, name: String): String? {
        // jsonPrimitive throws if the member is an object or array; a JSON null member yields null
        // through contentOrNull, and a number yields its text, e.g. 42 gives "42".
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return null
        return primitive.contentOrNull
    }

    @JvmStatic
    fun getStringOrDefault(element: JsonElement?, name: String, default: String): String {
        // Returns the default before any object conversion is attempted when the element is of
        // type JsonNull.
        if (element is JsonNull) return default
        // After the JsonNull check, a missing key and a JSON null member both return the default.
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return default
        return primitive.contentOrNull ?: default
    }

    @JvmStatic
    fun getBooleanOrDefault(element: JsonElement?, name: String, default: Boolean): Boolean {
        if (element is JsonNull) return default
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return default
        // Content that is not a boolean, such as "yes", falls back to the default.
        return primitive.booleanOrNull ?: default
    }

    @JvmStatic
    fun getDouble(element: JsonElement?, name: String): Double {
        // NaN marks a missing or non-numeric value, matching putDouble, which removes the key for
        // NaN; a value stored by putDouble as the string "1.5" parses back to 1.5.
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return Double.NaN
        return primitive.doubleOrNull ?: Double.NaN
    }

    @JvmStatic
    fun getFloat(element: JsonElement?, name: String): Float {
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return Float.NaN
        return primitive.floatOrNull ?: Float.NaN
    }

    @JvmStatic
    fun getFloatOrDefault(element: JsonElement?, name: String, default: Float): Float {
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return default
        return primitive.floatOrNull ?: default
    }

    @JvmStatic
    fun getIntOrDefault(element: JsonElement?, name: String, default: Int): Int {
        if (element is JsonNull) return default
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return default
        // intOrNull gives null for content outside Int range or with a fraction, e.g. 3000000000
        // or 1.5, so those return the default.
        return primitive.intOrNull ?: default
    }

    // Resolves a slash-separated path of nested object keys.
    fun getByPath(element: JsonElement?, path: String): JsonElement? {
        // Example: a/b/c splits into a and b/c; getObject resolves a through getByPath with no
        // slash, and recursion continues on b/c until one key is left. A missing step passes null
        // down, so the whole lookup returns null; a step that is present but not an object makes
        // jsonObject throw.
        val slashIndex = path.indexOf("/")
        if (slashIndex != -1) {
            val first = path.substring(0, slashIndex)
            val rest = path.substring(slashIndex + 1)
            return getByPath(getObject(element, first), rest)
        }
        return element?.let { it.jsonObject }?.get(path)
    }

    @JvmStatic
    fun getLongOrDefault(element: JsonElement?, name: String, default: Long): Long {
        if (element is JsonNull) return default
        val primitive = element?.let { it.jsonObject }?.get(name)?.jsonPrimitive ?: return default
        // Values outside Long range or with a fraction fall back to the default.
        return primitive.longOrNull ?: default
    }

    @JvmStatic
    fun getObject(element: JsonElement?, path: String): JsonObject? {
        // Takes the same slash-separated paths as getByPath; a found value that is not an object
        // throws.
        val found = getByPath(element, path) ?: return null
        return found.jsonObject
    }

    @JvmStatic
    fun hasKey(e: JsonElement, name: String): Boolean {
        // A JsonNull element is treated as having no keys rather than being converted to an object.
        if (e is JsonNull) return false
        // A key mapped to a JSON null still counts, since the stored JsonNull is not a Kotlin
        // null.
        return e.jsonObject[name] != null
    }

    @JvmStatic
    fun parseJson(text: String): JsonElement {
        // Lenient mode accepts unquoted keys and string values; malformed text throws, which
        // tryParseElement catches.
        return Json(builderAction = LenientJsonConfig).parseToJsonElement(text)
    }

    @JvmStatic
    fun tryParseArray(s: String?): JsonArray? {
        // Null or unparsable text gives null; parsed text that is not an array still reaches
        // jsonArray, which throws.
        val element = tryParseElement(s) ?: return null
        return element.jsonArray
    }

    @JvmStatic
    fun parseObject(text: String): JsonObject {
        return parseJson(text).jsonObject
    }

    @JvmStatic
    fun parseObjectOrNull(s: String?): JsonObject? {
        // Unlike tryParseObject, only null input maps to null; malformed text throws from
        // parseJson.
        if (s == null) return null
        return parseObject(s)
    }

    @JvmStatic
    fun tryParseObject(s: String?): JsonObject? {
        val element = tryParseElement(s) ?: return null
        return element.jsonObject
    }

    @JvmStatic
    fun tryParseElement(s: String?): JsonElement? {
        if (s == null) return null
        // Parse errors and IllegalStateException both become null, so callers test the result
        // instead of handling exceptions.
        try {
            return parseJson(s)
        } catch (e: SerializationException) {
            return null
        } catch (e: IllegalStateException) {
            return null
        }
    }

    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, d: Double) {
        // NaN removes the key, matching getDouble's NaN for a missing value; other values are
        // stored as strings, e.g. 0.1 becomes the quoted text "0.1", which getDouble parses back.
        if (d.isNaN()) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(d.toString())
        }
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, f: Float) {
        // Same NaN rule and string storage as putDouble.
        if (f.isNaN()) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(f.toString())
        }
    }

    fun isNonEmptyObject(element: JsonElement?): Boolean {
        // Null gives false; any non-null element must be an object, or jsonObject throws.
        if (element == null) return false
        val jsonObject = element.jsonObject
        return !jsonObject.isEmpty()
    }

    fun toMutableMap(jsonObject: JsonObject?): MutableMap<String, JsonElement> {
        // LinkedHashMap keeps the object's key order; a null object gives an empty map.
        val result: MutableMap<String, JsonElement> = LinkedHashMap()
        if (jsonObject == null) return result
        for ((key, value) in jsonObject) {
            result[key] = value
        }
        return result
    }

    fun createChildObject(parentMap: MutableMap<String, JsonElement>, name: String): MutableMap<String, JsonElement> {
        // The empty map is wrapped and stored under name in the parent before being returned, so
        // the caller fills in the child's entries through it.
        val map = LinkedHashMap<String, JsonElement>()
        putObject(parentMap, name, JsonObject(map))
        return map
    }
}
