/*
 * Both members fix GMT and the US locale, so results don't depend on the device's settings.
 */
package app.time

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Makes GMT calendars and writes their time as "2026-12-14T03:00:00".
 */
object CalendarFactory {
    @JvmStatic
    val instance = this

    @JvmStatic
    fun create(): Calendar2 = Calendar2(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US))

    fun format(calendar: Calendar2): String? {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // Without this, the formatter would use the device's default zone and shift the written
        // hour.
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(calendar.timeInMillis)
    }
}
