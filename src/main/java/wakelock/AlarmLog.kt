package wakelock

import app.prompt.Log2

/**
 * The alarm clock's log: written to the app's log while [enabled] is set.
 */
object AlarmLog {
    @JvmField
    var enabled = false

    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        if (!enabled) return
        Log2.log("Alarm", message, *args)
    }
}
