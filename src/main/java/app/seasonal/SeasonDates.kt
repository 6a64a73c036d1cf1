package app.seasonal

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The calendar days of the winter decorations, as times of a day in GMT; they are compared by
 * month and day only: winter starts on December 1, garlands stay until January 15 (in CIS
 * countries, which keep the old new year, until January 20), the snowman until the end of
 * February.
 */
object SeasonDates {
    private fun day(month: Int, dayOfMonth: Int): Long {
        val c = GregorianCalendar(TimeZone.getTimeZone("GMT"))
        c.clear()
        c.set(2000, month, dayOfMonth)
        return c.timeInMillis
    }

    fun winterStart(): Long = day(Calendar.DECEMBER, 1)

    fun garlandsEnd(): Long = day(Calendar.JANUARY, 15)

    fun cisGarlandsEnd(): Long = day(Calendar.JANUARY, 20)

    fun snowmanEnd(): Long = day(Calendar.FEBRUARY, 28)
}
