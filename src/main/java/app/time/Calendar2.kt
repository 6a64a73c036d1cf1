package app.time

import java.util.Calendar

/**
 * A calendar bound to one time zone and locale; thread controllers keep one for GMT and one for
 * local time.
 */
class Calendar2(private val calendar: Calendar) {
    var timeInMillis: Long
        get() = calendar.timeInMillis
        set(value) {
            calendar.timeInMillis = value
        }

    fun setTime(time: Long) {
        calendar.timeInMillis = time
    }

    fun clear() {
        calendar.clear()
    }

    fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }

    fun get(field: Int): Int = calendar.get(field)
}
