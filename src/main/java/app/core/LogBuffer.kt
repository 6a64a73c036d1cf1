/*
 * Holds the in-memory log text that Logger appends to while enabled is set.
 */
package app.core

object LogBuffer {
    @JvmField
    var enabled: Boolean = false
    @JvmField
    var buffer: String = ""

    fun getRecentLog(): String {
        return getTail(10000)
    }

    fun getTail(length: Int): String {
        // Longer text keeps only the last length characters, behind a [cut] prefix.
        if (buffer.length > length) {
            val start = kotlin.math.max(0, buffer.length - length)
            return "[cut]" + buffer.substring(start, length + start)
        }
        return buffer
    }
}
