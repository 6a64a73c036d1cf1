package text

/**
 * String helpers for logs and comparisons.
 */
object StringUtil {
    /**
     * A secret such as a token, made safe for a log: its first four characters and its length.
     */
    fun formatForLog(value: String?): String {
        if (value == null) return "null"
        return value.take(4) + "...(" + value.length + ")"
    }

    fun isEqual(a: String?, b: String?): Boolean = a == b
}
