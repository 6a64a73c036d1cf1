package time

import app.core.TimeUtils
import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

/**
 * Watches the current date in the moment's time zone and sends [onChange] when it changes: at
 * local midnight (checked once a minute) or when the moment moves to another time zone.
 */
class DateChangeMonitor(private val moment: Moment) {
    val onChange = Signal<Any>()

    private var dayStart = currentDayStart()

    private val timer = IdleTimer(60_000L)

    private val onTick = EventListener<Event> { check() }

    private val onMomentChange = EventListener<Event> { check() }

    init {
        timer.onTick.addListener(onTick)
        timer.start()
        moment.onChange.addListener(onMomentChange)
    }

    private fun currentDayStart(): Long = TimeUtils.startOfDay(TimeUtils.localNow(moment.getTimeZone()))

    private fun check() {
        val value = currentDayStart()
        if (value == dayStart) return
        dayStart = value
        onChange.dispatch(value)
    }

    fun dispose() {
        timer.onTick.removeListener(onTick)
        timer.stop()
        moment.onChange.removeListener(onMomentChange)
    }
}
