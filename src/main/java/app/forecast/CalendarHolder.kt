package app.forecast

import app.time.Calendar2
import app.time.CalendarFactory

/**
 * A GMT calendar for each thread that formats tile request times, so the request jobs running in
 * parallel never share one.
 */
object CalendarHolder {
    val instance = this

    val calendarLocal: ThreadLocal<Calendar2> = ThreadLocal.withInitial { CalendarFactory.create() }
}
