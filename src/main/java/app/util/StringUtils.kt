/*
 * Groups string helpers used around the app: hex conversion, zero padding, byte-size text, CJK and
 * kana tests by regex, and simple URL query editing. Hex output is built by hexDigit, one base-16
 * digit per loop turn. toHexOrThrow turns toHex's null into an exception.
 */
package app.util

import app.core.Logger
import app.core.TimeUtils
import app.time.Clock
import java.util.Locale

object StringUtils {

    private val japaneseRegex =
        Regex(
            "[\\u3040-\\u30ff\\u31f0-\\u31ff\\uff66-\\uff9f]+",
            RegexOption.IGNORE_CASE
        )

    private val cjkRegex =
        Regex(
            "[\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\u3040-\\u30ff\\u3400-\\u4dbf\\u4e00-\\u9fff\\uf900-\\ufaff\\uff66-\\uff9f\\u3131-\\uD79D]+",
            RegexOption.IGNORE_CASE
        )

    /**
     * Maps 0..15 to one upper-case hex digit; anything else is logged and gives null.
     */
    private fun hexDigit(digit: Long): String? {
        if (digit < 0 || digit > 15L) {
            Logger.severe("getHexChar(), unexpected digit passed in, d=$digit")
            return null
        }
        return when {
            digit < 10L -> "$digit"
            digit == 10L -> "A"
            digit == 11L -> "B"
            digit == 12L -> "C"
            digit == 13L -> "D"
            digit == 14L -> "E"
            digit == 15L -> "F"
            else -> null
        }
    }

    @JvmStatic
    fun twoDigits(n: Int): String {
        val numStr = "$n"
        return if (numStr.length == 1) {
            "0$numStr"
        } else {
            "$n"
        }
    }

    /**
     * Example: 1572864 bytes is 1536 KB by integer division, then 1.50MB. For MB and GB the
     * earlier divisions are integer ones, so any part below a whole KB (or MB) is dropped.
     */
    fun formatBytes(bytes: Long): String {
        return if (bytes < 1024L) {
            bytes.toString() + "B"
        } else if (bytes < 1048576L) {
            TimeUtils.formatDouble(bytes / 1024.0, "%.2f") + "KB"
        } else if (bytes < 1048576L * 1024L) {
            TimeUtils.formatDouble(bytes / 1024 / 1024.0, "%.2f") + "MB"
        } else {
            TimeUtils.formatDouble(bytes / 1024 / 1024 / 1024.0, "%.2f") + "GB"
        }
    }

    fun generateHexId(): String {
        return Clock.currentTimeMillis().toString(16)
    }

    fun containsCjk(s: String): Boolean = s.toCharArray().any { isCjk(it) }

    /**
     * Throws IllegalStateException whenever toHex returns null, which is for any negative value.
     */
    fun toHexOrThrow(
        value: Long,
        padding: Int = 0
    ): String {
        val hexRepresentation = toHex(value, padding)
        checkNotNull(hexRepresentation)
        return hexRepresentation
    }

    /**
     * Builds digits from the lowest up by taking value % 16 and prepending each one. 255 gives
     * "FF", and with padding 4 it gives "00FF". -1 returns null quietly; other negatives are
     * logged first.
     */
    fun toHex(
        value: Long,
        padding: Int = 0
    ): String? {
        if (value == -1L) {
            return null
        }
        if (value < 0L) {
            Logger.severe("hex(), negative number, n=$value")
            return null
        }
        var x = value
        val radix = 16L
        var result = ""
        while (x != 0L) {
            val hi = hexDigit(
                x % radix
            )
            checkNotNull(hi)
            val std = hi + result
            result = std
            x = x / radix
        }
        if (padding != 0 && result.length < padding) {
            val toPad = padding - result.length
            for (i in 0 until toPad) {
                result = "0$result"
            }
        }
        return result
    }

    /**
     * The items, separated by commas (for logs).
     */
    @JvmStatic
    fun toText(items: Array<out Any?>): String = items.joinToString(", ")

    /**
     * Upper-cases only the first character, with Locale.ROOT so the result does not depend on the
     * device language; null stays null.
     */
    fun capitalize(s: String?): String? = s?.let { it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) }

    fun isCjk(c: Char): Boolean {
        val charString = c.toString()
        // matches needs the whole one-character string to fall inside a range of cjkRegex.
        return charString matches cjkRegex
    }

    fun isKana(c: Char): Boolean {
        val charString = c.toString()
        return charString matches japaneseRegex
    }

    fun contains(array: Array<String>, s: String?): Boolean {
        for (string in array) {
            if (s == string) {
                return true
            }
        }
        return false
    }

    fun contains(s: String, part: String): Boolean = s.contains(part)

    fun lastIndexOf(s: String, part: String): Int = s.lastIndexOf(part)

    fun isJapanese(c: Char): Boolean {
        return isCjk(c) || isKana(c)
    }

    /**
     * Case-sensitive: only "true" and "false" are accepted, so "True" throws, while null gives
     * false.
     */
    fun parseBoolean(str: String?): Boolean {
        if (str == null) {
            return false
        }
        if ("true" == str) {
            return true
        } else if ("false" == str) {
            return false
        } else {
            throw IllegalArgumentException("Not a boolean")
        }
    }

    /**
     * Prefixes every line, the first included, with four spaces.
     */
    fun indent(textIn: String): String {
        val pattern = Regex("\\n")
        val textOut = pattern.replace(textIn, "\n    ")
        return "    $textOut"
    }

    fun removeNoCache(url: String): String {
        return removeUrlParam(url, "no_cache")
    }

    /**
     * Finds only the first "&name=", so a parameter right after "?" is kept. Example:
     * "a?x=1&no_cache=5&y=2" gives "a?x=1&y=2". When it is the last parameter, everything from its
     * "&" on is cut.
     */
    fun removeUrlParam(inputUrl: String, name: String): String {
        var url = inputUrl
        val p = "&" + name + "="
        val idx = url.indexOf(p)
        if (idx != -1) {
            val afterName = url.substring(idx + p.length)
            val idx2 = afterName.indexOf("&")
            if (idx2 != -1) {
                url = url.substring(0, idx) + afterName.substring(idx2)
            } else {
                url = url.substring(0, idx)
            }
        }
        return url
    }

    @JvmStatic
    fun boolToString(z: Boolean): String {
        return if (z) {
            "true"
        } else {
            "false"
        }
    }
}
