package app.core

import app.time.Calendar2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    private val stringsScope: CoroutineScope = MainScope()
    val isSupported: Boolean get() = true
    /**
     * Calendar in GMT with English locale, so output does not depend on the device zone.
     */
    @JvmStatic
    fun newGmtCalendar(): Calendar2 = Calendar2(GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH))
    /**
     * Uses the device default time zone with the English locale.
     */
    @JvmStatic
    fun newLocalCalendar(): Calendar2 = Calendar2(GregorianCalendar(Locale.ENGLISH))
    /**
     * The background controller is the main controller, so posted work runs there.
     */
    @JvmStatic
    fun getBackgroundThread(): ThreadController = ThreadControllers.mainThreadController
    @JvmStatic
    fun getWorkerThread(): ThreadController? = ThreadControllers.getCurrentController()
    @OptIn(DelicateCoroutinesApi::class)
    @JvmStatic
    fun getGlobalScope(): CoroutineScope = GlobalScope
    @JvmStatic
    fun currentThreadId(): Long = Thread.currentThread().id
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
    /**
     * Locale.US keeps the decimal separator a dot, as in 1.5 rather than 1,5.
     */
    @JvmStatic
    fun formatDouble(v: Double, format: String): String = String.format(Locale.US, format, v)
    /**
     * Picks the largest unit whose divisor fits, e.g. 2500 becomes "2.5k".
     */
    @JvmStatic
    fun formatCompact(v: Long): String {
        val unit = CompactUnit.fromValue(v)
        return unit.format(v)
    }

    const val MILLI_SECONDS_IN_SEC = 1000L
    const val MILLI_SECONDS_IN_HOUR = 3_600_000L
    const val MILLI_SECONDS_IN_DAY = 86_400_000L

    /**
     * A fixed "now" for debugging, 0 when the clock runs.
     */
    private var fakeTime = 0L

    /**
     * Minutes added to the device clock to get the real GMT.
     */
    private var gmtCorrectionMinutes = 0L

    /**
     * The clock settings in force, the fake time and the GMT correction; the radar's request jobs
     * carry them to their worker threads.
     */
    val settings: Pair<Long, Long> get() = Pair(fakeTime, gmtCorrectionMinutes)

    /**
     * Dispatched when the debug clock changes.
     */
    @JvmField
    val debugGmtChange = Signal<Any>()

    @JvmStatic
    fun setFakeTime(time: Long) {
        fakeTime = time
        debugGmtChange.dispatch(time)
    }

    @JvmStatic
    fun setGmtCorrection(minutes: Long) {
        gmtCorrectionMinutes = minutes
    }

    @JvmStatic
    fun getGmtCorrection(): Long = gmtCorrectionMinutes

    /**
     * The GMT time now: the debug time when one is set, else the corrected device clock.
     */
    @JvmStatic
    fun nowGmt(): Long {
        if (fakeTime != 0L) return fakeTime
        return currentTimeMillis() + gmtCorrectionMinutes * 60_000L
    }

    /**
     * Local time is GMT moved by the zone's hours; it is read on a GMT calendar.
     */
    @JvmStatic
    fun gmtToLocal(gmt: Long, timeZone: Float): Long = gmt + (timeZone * MILLI_SECONDS_IN_HOUR).toLong()

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - (timeZone * MILLI_SECONDS_IN_HOUR).toLong()

    /**
     * The local time now in the given zone.
     */
    @JvmStatic
    fun localNow(timeZone: Float): Long = gmtToLocal(nowGmt(), timeZone)

    /**
     * Midnight of the day the time falls in, e.g. 13:30 of a day gives 00:00 of it.
     */
    @JvmStatic
    fun startOfDay(time: Long): Long = Math.floorDiv(time, MILLI_SECONDS_IN_DAY) * MILLI_SECONDS_IN_DAY

    @JvmStatic
    fun getDayStart(time: Long): Long = startOfDay(time)

    /**
     * Local midnight of today in the given zone, as local time.
     */
    @JvmStatic
    fun getDayStart(timeZone: Float): Long = startOfDay(localNow(timeZone))

    /**
     * Local midnight of today in the given zone, as GMT.
     */
    @JvmStatic
    fun startOfLocalDay(timeZone: Float): Long = localToGmt(startOfDay(localNow(timeZone)), timeZone)

    @JvmStatic
    fun timeAtHour(day: Long, hour: Float): Long = startOfDay(day) + (hour * MILLI_SECONDS_IN_HOUR).toLong()

    /**
     * Whole days by which the day of the first time follows the day of the second one.
     */
    @JvmStatic
    fun deltaDays(from: Long, to: Long): Long = (startOfDay(from) - startOfDay(to)) / MILLI_SECONDS_IN_DAY

    private fun calendarAt(time: Long): Calendar {
        val c = GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH)
        c.timeInMillis = time
        return c
    }

    /**
     * Days since 1970-01-01 GMT.
     */
    @JvmStatic
    fun getDayIndex(time: Long): Long = Math.floorDiv(time, MILLI_SECONDS_IN_DAY)

    /**
     * Compares the calendar days of two times, negative when [a] is the earlier; without the year
     * only the month and the day count.
     */
    @JvmStatic
    fun compareDates(a: Long, b: Long, withYear: Boolean): Int {
        val ca = calendarAt(a)
        val cb = calendarAt(b)
        if (withYear && ca.get(Calendar.YEAR) != cb.get(Calendar.YEAR)) return ca.get(Calendar.YEAR).compareTo(cb.get(Calendar.YEAR))
        if (ca.get(Calendar.MONTH) != cb.get(Calendar.MONTH)) return ca.get(Calendar.MONTH).compareTo(cb.get(Calendar.MONTH))
        return ca.get(Calendar.DAY_OF_MONTH).compareTo(cb.get(Calendar.DAY_OF_MONTH))
    }

    @JvmStatic
    fun getYear(time: Long): Int = calendarAt(time).get(Calendar.YEAR)

    /**
     * The month from 0 for January.
     */
    @JvmStatic
    fun getMonth(time: Long): Int = calendarAt(time).get(Calendar.MONTH)

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = calendarAt(time).get(Calendar.DAY_OF_MONTH)

    /**
     * The weekday from 1 for Sunday to 7 for Saturday.
     */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = calendarAt(time).get(Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun getHour(time: Long): Int = calendarAt(time).get(Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun getMinute(time: Long): Int = calendarAt(time).get(Calendar.MINUTE)

    @JvmStatic
    fun getSecond(time: Long): Int = calendarAt(time).get(Calendar.SECOND)

    /**
     * Hours since midnight with their fraction, e.g. 13:30 gives 13.5.
     */
    @JvmStatic
    fun getHoursOfDay(time: Long): Float = (time - startOfDay(time)).toFloat() / MILLI_SECONDS_IN_HOUR

    /**
     * The time of a date, read in GMT; the month counts from 1 for January.
     */
    @JvmStatic
    @JvmOverloads
    fun date(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        val c = calendarAt(0)
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    /**
     * 0 stands for a time that is not set.
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    @JvmStatic
    fun isSet(time: Long): Boolean = !isUnset(time)

    private fun formatter(pattern: String): SimpleDateFormat {
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = TimeZone.getTimeZone("GMT")
        return f
    }

    private const val TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    private const val TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val DATE_PATTERN = "yyyy-MM-dd"

    /**
     * Reads a time written as 2024-05-01T13:30:00, with an optional trailing Z, or as a date
     * only; null, blank or unreadable text gives 0.
     */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text.isNullOrBlank()) return 0L
        val t = text.trim().removeSuffix("Z")
        for (pattern in arrayOf(TIME_PATTERN, "yyyy-MM-dd'T'HH:mm", TIMESTAMP_PATTERN, DATE_PATTERN)) {
            try {
                return formatter(pattern).parse(t)!!.time
            } catch (e: ParseException) {
                // tries the next form
            }
        }
        return 0L
    }

    @JvmStatic
    fun formatTime(time: Long): String = formatter(TIME_PATTERN).format(time)

    @JvmStatic
    fun formatGmt(time: Long): String = formatTime(time) + "Z"

    @JvmStatic
    fun formatTimestamp(time: Long): String = formatter(TIMESTAMP_PATTERN).format(time)

    @JvmStatic
    fun formatDate(time: Long): String = formatter(DATE_PATTERN).format(time)

    /**
     * A span of milliseconds as hours, minutes and seconds, e.g. 3723000 gives "1:02:03".
     */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val s = ms / MILLI_SECONDS_IN_SEC
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    /**
     * The local time now in the device's own time zone.
     */
    @JvmStatic
    fun localNowMillis(): Long {
        val now = nowGmt()
        return now + TimeZone.getDefault().getOffset(now)
    }

    /**
     * The GMT time of the local midnight of the day a local time falls in.
     */
    @JvmStatic
    fun startOfDayInZone(local: Long, timeZone: Float): Long = localToGmt(startOfDay(local), timeZone)

    /**
     * The time without its seconds, e.g. 10:15:42 gives 10:15:00.
     */
    @JvmStatic
    fun normalizeTime(time: Long): Long = Math.floorDiv(time, 60_000L) * 60_000L

    @JvmStatic
    fun isToday(time: Long): Boolean = deltaDays(time, nowGmt()) == 0L

    /**
     * Whole minutes since the epoch of the given time, e.g. 1500 is 01:00 of the second day.
     */
    @JvmStatic
    fun minuteCount(time: Long): Long = time / 60_000L

    /**
     * The time a stored timestamp text stands for, 0 for none.
     */
    val String?.asTimestamp: Long
        get() = parseTime(this)

    /**
     * Whether this time is not set (0).
     */
    @get:JvmName("isUnsetValue")
    val Long.isUnset: Boolean
        get() = isUnset(this)

    val Long.formatTimestamp: String
        get() = formatTimestamp(this)
}
