package app.compat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Exact alarms across Android versions: from Android 12 the app may set them only while the user
 * allows it.
 */
object AlarmCompat {
    @JvmStatic
    fun canScheduleExactAlarms(context: Context?): Boolean {
        if (context == null) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return alarmManager(context).canScheduleExactAlarms()
    }

    /**
     * Wakes the device at the wall-clock time, also in idle mode.
     */
    @JvmStatic
    fun setExactAlarm(context: Context, triggerAtMillis: Long, pendingIntent: PendingIntent) {
        alarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    private fun alarmManager(context: Context): AlarmManager {
        return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
