/*
 * Renders a map as one "key: value" line per entry, in iteration order; an empty map gives empty
 * text.
 */
package app.core

object MapUtils {
    fun mapToText(params: Map<String, String>): String {
        var text = ""
        for ((key, value) in params) {
            text += "$key: $value\n"
        }
        return text
    }
}
