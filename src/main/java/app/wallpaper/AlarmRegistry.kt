package app.wallpaper

/**
 * Read view of the alarm clock's alarms, keyed by the decimal string of their id.
 */
object AlarmRegistry {
    open class AlarmEntry {
        var enabled = false

        fun isEnabled(): Boolean = enabled
    }

    fun getAlarms(): Map<String, AlarmEntry> = AlarmStore.alarms.all
}
