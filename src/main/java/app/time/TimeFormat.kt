/*
 * Turns a millisecond count into clock text using four pattern strings, set either by Parser.parse
 * or directly. The count is reduced to hours, minutes and seconds of a day by division and modulo,
 * with no time zone applied. is24Hour, derived from hourPattern, picks the 24-hour or 12-hour
 * branch in formatHours and amPmMarker. formatTime joins these parts, and its max flag swaps fixed
 * sample values in for the real time.
 */
package app.time

import app.core.Logger
import app.util.StringUtils

class TimeFormat {
    /**
     * Single letters format without padding and doubled letters pad to two digits; hourPattern
     * also decides 12-hour versus 24-hour mode.
     */
    var hourPattern: String = "HH"
    var minutePattern: String = "mm"
    var secondPattern: String = "ss"
    var separator: String = ":"

    @JvmOverloads
    fun formatHours(ms: Long, max: Boolean = false): String {
        // For example, 49,500,000 ms is 13 hours 45 minutes, giving 13 in 24-hour mode.
        val hours: Int = (ms / (60L * 60L * 1000L)).toInt() % 24
        var s: String
        if (this.is24Hour()) {
            val h = if (max) {
                23
            } else {
                hours
            }
            s = h.toString()
            if ("HH" == this.hourPattern) {
                s = StringUtils.twoDigits(h)
            }
        } else {
            // With max this is 12 % 12 = 0, shown as 12; hour 13 gives 1 and hour 0 gives 12.
            val hours12: Int = (if (max) 12 else hours) % 12
            val h: Int = if (hours12 == 0) {
                12
            } else {
                hours12
            }
            s = h.toString()
            if ("hh" == this.hourPattern) {
                s = StringUtils.twoDigits(h)
            }
        }
        return s

    }

    private fun formatMinutes(ms: Long, max: Boolean): String {
        val minutes = (ms / (60L * 1000L)).toInt() % 60
        // max uses 58 in place of the real minute; the seconds in formatTime do the same.
        val min = if (max) {
            58
        } else {
            minutes
        }
        var s = min.toString()
        if ("mm" == this.minutePattern) {
            s = StringUtils.twoDigits(min)
        }
        return s

    }

    @JvmOverloads
    fun amPmMarker(ms: Long, max: Boolean = false): String {
        var s = ""
        if (!is24Hour()) {
            val hours: Int = ((ms / (60L * 60L * 1000L)) % 24L).toInt()
            // Hours here are always 0..23, so 0..11 yields "am" and afternoon hours yield "pm".
            if (hours in 0..11 || hours == 24) {
                s = "am"
            } else {
                s = "pm"
            }
            // With max the marker is always "am", so a 12-hour max time with seconds reads
            // "12:58:58 am".
            if (max) {
                return "am"
            }
        }
        return s

    }

    @JvmOverloads
    fun formatTime(ms: Long, withSeconds: Boolean, withAmPm: Boolean, max: Boolean = false): String {
        var s = this.formatHours(ms, max) + this.separator
        // Returns an empty string, dropping the hour part already built, whenever minutePattern is
        // neither "m" nor "mm"; seconds are likewise added only for "s" or "ss".
        if ((this.minutePattern == "m" || this.minutePattern == "mm").not()) return ""
        s += this.formatMinutes(ms, max)
        if (withSeconds && (this.secondPattern == "s" || this.secondPattern == "ss")) {
            s += this.separator
            var seconds = ((ms / 1000).toInt() % 60)
            seconds = if (max) {
                58
            } else {
                seconds
            }
            var sec = seconds.toString()
            sec = if ("ss" == this.secondPattern) {
                StringUtils.twoDigits(seconds)
            } else {
                sec
            }
            s += sec
        }
        // The marker is non-empty only in 12-hour mode, so 24-hour output gets no suffix even when
        // withAmPm is true.
        if (withAmPm) {
            val amPmMarker = this.amPmMarker(ms, max)
            if (amPmMarker != "") {
                s += " $amPmMarker"
            }
        }
        return s

    }

    /**
     * Rounds down to the hour: 49,500,000 ms gives "13:00" with hourPattern "H", or "1 pm" with
     * "h".
     */
    fun formatHoursMinutes(ms: Long): String {
        val hours = this.formatHours(ms)
        if (this.is24Hour()) {
            return "$hours:00"
        }
        val amPmMarker = this.amPmMarker(ms)
        return if ("" != amPmMarker) {
            "$hours $amPmMarker"
        } else {
            "$hours:00"
        }
    }

    fun is24Hour(): Boolean {
        // Any other hourPattern, including "h" and "hh", is treated as 12-hour.
        return "H" == this.hourPattern || "HH" == this.hourPattern
    }

    companion object Parser {
        // Reads a pattern such as "H:mm:ss"; the character after the hour letters is taken as the separator.
        private fun parseFast(string: String?): TimeFormat? {
            val format = TimeFormat()
            // A null string is logged and yields a default TimeFormat ("HH", "mm", "ss", ":")
            // rather than null.
            if (string == null) {
                Logger.severe("TimeFormat.parseFast(), string missing")
                return format
            } else {
                var i = 0
                var j = 0
                var ch = string[j]
                ++j
                // Checks at most the first six characters for an h or H; if none is found, the
                // parse returns null.
                while (i < 5 && ch.lowercaseChar() != 'h') {
                    ++i
                    ch = string[j]
                    ++j
                }

                if (ch.lowercaseChar() != 'h') {
                    return null
                } else {
                    // Trace of "H:mm:ss": hourPattern "H", separator ":", minutePattern "mm", then
                    // ":" matches the separator and "ss" becomes secondPattern.
                    var hourPattern = ch.toString()
                    ch = string[j]
                    ++j
                    if (ch.lowercaseChar() == 'h') {
                        hourPattern += ch
                        ch = string[j]
                        ++j
                    }

                    format.hourPattern = hourPattern
                    format.separator = ch.toString()
                    ch = string[j]
                    ++j
                    if (ch.lowercaseChar() != 'm') {
                        return null
                    } else {
                        val minutePattern = ch.toString()
                        ch = string[j]
                        ++j
                        format.minutePattern = if (ch.lowercaseChar() == 'm') {
                            minutePattern + ch
                        } else {
                            minutePattern
                        }
                        // A string ending right after the minutes, such as "HH:mm", is complete,
                        // and secondPattern keeps its default "ss".
                        if (j == string.length) {
                            return format
                        }

                        ch = string[j]
                        ++j
                        // Any character after the minutes other than the separator ends parsing,
                        // again keeping the default secondPattern.
                        if (ch.toString() != format.separator) {
                            return format
                        } else {
                            ch = string[j]
                            ++j
                            // A separator that is not followed by s or S makes the whole parse
                            // return null.
                            if (ch.lowercaseChar() != 's') {
                                return null
                            } else {
                                var secondPattern = ch.toString()
                                ch = string[j]
                                if (ch.lowercaseChar() == 's') {
                                    secondPattern += ch
                                }

                                format.secondPattern = secondPattern
                                return format
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns null when no hour letter appears in the first six characters, or when a minute
         * or second letter is missing where expected.
         */
        fun parse(string: String?): TimeFormat? {
            return parseFast(string)
        }
    }
}
