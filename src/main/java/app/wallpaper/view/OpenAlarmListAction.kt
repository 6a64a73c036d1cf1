/*
 * Works as a zero-argument callback. Invoking it posts a start of AlarmListActivity onto the
 * TimeUtils background thread.
 */
package app.wallpaper.view

import android.content.Intent
import app.core.AppHolder
import app.core.TimeUtils
import yo.host.ui.alarm.AlarmListActivity

object OpenAlarmListAction: () -> Unit {
    override fun invoke() {
        TimeUtils.getBackgroundThread().post(LaunchAlarmListAction)
    }

    private object LaunchAlarmListAction : () -> Unit {
        override fun invoke() {
            val app = AppHolder.instance
            val intent = Intent(app.context, AlarmListActivity::class.java)
            // Android requires this flag when the starting context is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            app.context.startActivity(intent)
        }
    }
}
