package yo.alarm.lib

/**
 * Moves the alarm clock's alarms between their states; the listener hears of each change
 * (category, action, label) for the analytics.
 */
object AlarmStateManager {
    @JvmField
    var debug = false

    @JvmField
    var listener: StateListener? = null

    fun interface StateListener {
        fun onStateChange(category: String, action: String, label: String)
    }
}
