/*
 * Wraps kotlinx.serialization's element accessors in object, extension and plain-function forms.
 * Java and Kotlin callers reach the same casts and conversions this way.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Casts and conversions of kotlinx JSON elements; the casts throw when the element is of another
 * kind, the "OrNull" ones give null then.
 */
object JsonElements {
    @JvmStatic
    fun toJsonObject(e: JsonElement): JsonObject = e.jsonObject
}

fun JsonElement.asJsonObject(): JsonObject = jsonObject

/**
 * The distinct JVM name avoids a clash with the asJsonObject extension, which compiles to a static
 * method with the same signature.
 */
@JvmName("asJsonObjectOf")
fun asJsonObject(e: JsonElement): JsonObject = e.jsonObject

fun JsonElement.asJsonObjectOrNull(): JsonObject? = this as? JsonObject

fun JsonElement.asJsonPrimitive(): JsonPrimitive = jsonPrimitive

@JvmName("asJsonPrimitiveOf")
fun asJsonPrimitive(e: JsonElement): JsonPrimitive = e.jsonPrimitive

fun JsonElement.asJsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

fun String.toJsonPrimitive(): JsonPrimitive = JsonPrimitive(this)

fun JsonElement.toJsonObject(): JsonObject = jsonObject

/**
 * Parses the primitive's content, so a string primitive "42" gives 42, and content that is not a
 * valid long throws.
 */
val JsonPrimitive.toLongValue: Long
    get() = long

val JsonPrimitive.toBooleanValue: Boolean
    get() = boolean
