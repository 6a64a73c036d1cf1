package wakelock

import android.app.Activity

/**
 * The activity that the alarm's wake lock brings up over the lock screen.
 */
object AlarmActivityRegistry {
    var activityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun register(activityClass: Class<out Activity>) {
        this.activityClass = activityClass
    }
}
