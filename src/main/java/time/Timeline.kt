package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

/**
 * A day's named events on a moment's local time: the current event is the last one the moment's
 * local hour has passed (before the day's first one, the day's last one, from the day before).
 * [onChange] dispatches when the current event changes, as the moment moves or the events are set.
 */
class Timeline(private val moment: Moment) {
    @JvmField
    val onChange = Signal<Event2>()

    private var events: List<TimedEvent> = emptyList()
    private var currentEventName: String? = null

    private val momentListener = EventListener<Event> { update() }

    init {
        moment.onChange.add(momentListener)
    }

    fun setEvents(events: List<TimedEvent>) {
        this.events = events.sortedBy { it.hour }
        update()
    }

    /**
     * The name of the current event; null while no events are set.
     */
    fun getCurrentEventName(): String? = currentEventName

    private fun update() {
        val hour = moment.getLocalRealHour()
        val name = (events.lastOrNull { it.hour <= hour } ?: events.lastOrNull())?.name
        if (name == currentEventName) return
        currentEventName = name
        onChange.dispatch(Event2(Event2.CHANGE))
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
    }
}
