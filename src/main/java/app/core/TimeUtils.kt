package app.core

import app.time.Calendar2
import q4.b1_2
import q4.g0_2
import q4.l1_2
import q4.m0_2
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadControllers
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
    private val stringsScope: g0_2 = b1_2.a()
    val isSupported: Boolean get() = true
    /**
     * Calendar in GMT with English locale, so output does not depend on the device zone.
     */
    fun newGmtCalendar(): Calendar2 = Calendar2(GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH))
    /**
     * Uses the device default time zone with the English locale.
     */
    fun newLocalCalendar(): Calendar2 = Calendar2(GregorianCalendar(Locale.ENGLISH))
    /**
     * The background controller is the main controller, so posted work runs there.
     */
    fun getBackgroundThread(): ThreadController = ThreadControllers.getMainController()
    fun getWorkerThread(): ThreadController = ThreadControllers.getCurrentController()
    fun getStringsFactory(): m0_2 = l1_2.c
    fun currentThreadId(): Long = Thread.currentThread().id
    fun currentTimeMillis(): Long = System.currentTimeMillis()
    /**
     * Locale.US keeps the decimal separator a dot, as in 1.5 rather than 1,5.
     */
    fun formatDouble(v: Double, format: String): String = String.format(Locale.US, format, v)
    /**
     * Picks the largest unit whose divisor fits, e.g. 2500 becomes "2.5k".
     */
    fun formatCompact(v: Long): String {
        val unit = CompactUnit.fromValue(v)
        return unit.format2(v)
    }
}
