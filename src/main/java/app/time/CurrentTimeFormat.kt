/*
 * Holds the app-wide TimeFormat. The default is built once, on first use, from the device's
 * 12/24-hour setting. Any format passed to setCurrentFormat overrides it, and changedEvent is
 * dispatched after each actual change.
 */
package app.time

import android.text.format.DateFormat
import app.core.AppHolder
import rs.lib.mp.event.Signal

object CurrentTimeFormat {
    private val defaultFormat = createDefaultFormat()
    private var storedFormat: TimeFormat? = null
    @JvmField
    var changedEvent = Signal<Any?>()

    @JvmStatic
    fun createDefaultFormat(): TimeFormat {
        val is24HourFormat = DateFormat.is24HourFormat(AppHolder.instance.getContext())
        val is12Hour = !is24HourFormat
        val patternString = if (is12Hour) {
            "h:mm:ss"
        } else {
            "H:mm:ss"
        }
        return checkNotNull(TimeFormat.parse(patternString))
    }

    @JvmStatic
    fun getCurrentFormat(): TimeFormat {
        return storedFormat ?: defaultFormat
    }

    @JvmStatic
    fun setCurrentFormat(value: TimeFormat) {
        // TimeFormat defines no equals, so a new instance with identical patterns still counts as
        // a change and dispatches the event.
        if (storedFormat == value) {
            return
        }
        storedFormat = value
        changedEvent.dispatch(null)
    }
}
