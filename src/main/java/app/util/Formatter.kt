/*
 * Formats with Locale.US, so 1.5 prints as "1.5" whatever the device locale is.
 */
package app.util

import java.util.Locale

object Formatter {
    @JvmStatic
    fun format(
        string: String,
        vararg args: Any?
    ): String = String.format(
        Locale.US,
        string,
        *args
    )
}
