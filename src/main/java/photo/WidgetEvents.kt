package photo

import app.time.IdleTimer
import host.WidgetMomentChangeEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment
import java.util.Calendar

/**
 * What the app shares with its widgets and the wallpaper: the moment a location is shown at
 * (onMomentChange), and a tick when the local day changes (onChange).
 */
class WidgetEvents {
    @JvmField
    val onChange = Signal<Event>()
    @JvmField
    val onMomentChange = Signal<Event>()
    private val dayTimer = IdleTimer(60000L, 0)
    private var dayOfYear = currentDayOfYear()

    private val tickListener = EventListener<Event> {
        val day = currentDayOfYear()
        if (day != dayOfYear) {
            dayOfYear = day
            onChange.dispatch(Event("dayChange"))
        }
    }

    init {
        dayTimer.onTick.add(tickListener)
        dayTimer.start()
    }

    fun setMoment(locationId: String, moment: Moment) {
        onMomentChange.dispatch(WidgetMomentChangeEvent(locationId, moment))
    }

    private fun currentDayOfYear(): Int = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
}
