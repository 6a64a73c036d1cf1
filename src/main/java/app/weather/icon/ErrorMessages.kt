/*
 * Formats names and decides whether to hide errors, treating only "notProvided" specially.
 */
package app.weather.icon

import rs.lib.mp.event.Signal

class ErrorMessages {
    private val changeEvent = Signal<Any>()
    private var showErrors = true
    @JvmField
    var enabled = true

    fun formatName(name: String, error: String): String {
        // For example, ("Rain", "notProvided") gives "Rain:  ?" with two spaces.
        return if (error == "notProvided") {
            "$name:  ?"
        } else {
            name
        }
    }

    fun shouldHideError(error: String): Boolean {
        // This hides only when showErrors is false.
        return error == "notProvided" && !showErrors
    }

    fun reset() {
    }
}
