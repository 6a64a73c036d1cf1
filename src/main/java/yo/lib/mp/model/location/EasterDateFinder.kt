package yo.lib.mp.model.location

import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The date of Easter Sunday of a year, western (Gregorian) or orthodox (Julian, shown in the
 * Gregorian calendar), as GMT midnight in milliseconds.
 */
object EasterDateFinder {
    fun find(year: Int, isWestern: Boolean): Long {
        val month: Int
        val day: Int
        if (isWestern) {
            // Anonymous Gregorian algorithm
            val a = year % 19
            val b = year / 100
            val c = year % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = c / 4
            val k = c % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            month = (h + l - 7 * m + 114) / 31
            day = (h + l - 7 * m + 114) % 31 + 1
        } else {
            // Meeus' Julian algorithm
            val a = year % 4
            val b = year % 7
            val c = year % 19
            val d = (19 * c + 15) % 30
            val e = (2 * a + 4 * b - d + 34) % 7
            month = (d + e + 114) / 31
            day = (d + e + 114) % 31 + 1
        }
        val calendar = GregorianCalendar(TimeZone.getTimeZone("GMT"))
        calendar.clear()
        calendar.set(year, month - 1, day)
        if (!isWestern) {
            // The Julian calendar runs behind the Gregorian one by 13 days from 1900 to 2099
            calendar.add(GregorianCalendar.DAY_OF_MONTH, year / 100 - year / 400 - 2)
        }
        return calendar.timeInMillis
    }
}
