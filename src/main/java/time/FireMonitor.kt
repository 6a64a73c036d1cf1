package time

import app.time.IdleTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

/**
 * A daily schedule read at the moment's local time: the entry in force is the last one whose hour
 * has passed (before the first, the day's last). onChange carries the new entry when the moment
 * moves into another one, or as time passes (checked once a minute).
 */
class FireMonitor {
    val onChange = Signal<FireMonitorEntry>()
    private var entries: List<FireMonitorEntry> = emptyList()
    private var moment: Moment? = null
    private var current: FireMonitorEntry? = null
    private val timer = IdleTimer(60_000L)
    private val onTick = EventListener<Event> { check() }
    private val onMomentChange = EventListener<Event> { check() }

    init {
        timer.onTick.add(onTick)
        timer.start()
    }

    fun setEntries(value: List<FireMonitorEntry>) {
        entries = value.sortedBy { it.hour }
        check()
    }

    fun setMoment(value: Moment) {
        moment?.onChange?.remove(onMomentChange)
        moment = value
        value.onChange.add(onMomentChange)
        check()
    }

    fun getCurrentValue(): String? = current?.value

    fun dispose() {
        timer.onTick.remove(onTick)
        timer.dispose()
        moment?.onChange?.remove(onMomentChange)
        moment = null
        onChange.removeAll()
    }

    private fun findEntry(): FireMonitorEntry? {
        val moment = moment ?: return null
        if (entries.isEmpty()) return null
        val hour = moment.getLocalRealHour()
        return entries.lastOrNull { it.hour <= hour } ?: entries.last()
    }

    private fun check() {
        val entry = findEntry()
        if (entry === current) return
        current = entry
        if (entry != null) onChange.dispatch(entry)
    }
}
