package app.time

import java.util.GregorianCalendar
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Formats and parses the date and time pieces the app shows and stores.
 */
object DateFormat2 {

    /**
     * Two digits, 5 gives "05".
     */
    @JvmStatic
    fun formatDatePart(n: Int): String = if (n < 10) "0$n" else n.toString()

    @JvmStatic
    fun formatMinutes(minutes: Int): String = formatDatePart(minutes)

    /**
     * Days of [year] before the first day of [month] (1..12); 1 gives 0, 3 gives 59 in 2013.
     */
    @JvmStatic
    fun getDaysBeforeMonth(month: Int, year: Int): Int {
        val calendar = GregorianCalendar(year, month - 1, 1)
        return calendar.get(GregorianCalendar.DAY_OF_YEAR) - 1
    }

    /**
     * Whether the hour of the day [time] is in [from, to) on the 24 hour circle, which may wrap
     * past midnight (22 to 7).
     */
    @JvmStatic
    fun isBetween(time: Float, from: Float, to: Float): Boolean {
        return if (from <= to) time >= from && time < to else time >= from || time < to
    }

    /**
     * "+03:00", "-05:30".
     */
    @JvmStatic
    fun formatTimeZone(timeZone: Float): String {
        val totalMinutes = (abs(timeZone) * 60).roundToInt()
        val sign = if (timeZone < 0) "-" else "+"
        return sign + formatDatePart(totalMinutes / 60) + ":" + formatDatePart(totalMinutes % 60)
    }

    /**
     * Hours from "+03:00", "01:00", "-05:30" or "3.5"; NaN for null or text that is neither.
     */
    @JvmStatic
    fun parseTimeZone(text: String?): Float {
        if (text == null) return Float.NaN
        val match = Regex("^([+-]?)(\\d{1,2}):(\\d{2})$").find(text.trim())
            ?: return text.trim().toFloatOrNull() ?: Float.NaN
        val hours = match.groupValues[2].toInt() + match.groupValues[3].toInt() / 60f
        return if (match.groupValues[1] == "-") -hours else hours
    }

    /**
     * How long ago, from an age in seconds: "5 min ago", "3 hours ago", "2 days ago".
     */
    @JvmStatic
    fun formatAge(ageSeconds: Long): String {
        val minutes = ageSeconds / 60
        return when {
            minutes < 60 -> "$minutes min ago"
            minutes < 48 * 60 -> "${minutes / 60} hours ago"
            else -> "${minutes / (24 * 60)} days ago"
        }
    }

    /**
     * A span from seconds: "45 min", "2 h 5 min".
     */
    @JvmStatic
    fun formatDuration(seconds: Long): String {
        val minutes = floor(seconds / 60.0).toLong()
        if (minutes < 60) return "$minutes min"
        val rest = minutes % 60
        return if (rest == 0L) "${minutes / 60} h" else "${minutes / 60} h $rest min"
    }

    /**
     * "We, Dec 14" in English, "We 14 Dec" elsewhere.
     */
    @JvmStatic
    fun formatDate(weekDayName: String, monthName: String, day: String, languageCode: String): String {
        return if (languageCode == "en") "$weekDayName, $monthName $day" else "$weekDayName $day $monthName"
    }

    @JvmStatic
    fun formatDayMonth(weekDay: String, monthName: String, monthDay: String, languageCode: String): String {
        return formatDate(weekDay, monthName, monthDay, languageCode)
    }
}
