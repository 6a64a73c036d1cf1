/*
 * Schedules and receives a one-off exact alarm that drives the ongoing notification. scheduleAlarm
 * sends an explicit broadcast with the START action to this receiver about one second later, and
 * onReceive passes that action on to the host app's ongoingNotificationController.
 */
package yo.host.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.compat.AlarmCompat
import app.compat.getBroadcastPendingIntent
import app.core.Logger
import app.host2.HostApp

class OngoingNotificationServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.log("OngoingNotificationServiceReceiver", "onReceive: $intent")
        if (intent == null) {
            return
        }
        // Intents with any other action are logged and otherwise ignored.
        if ("yo.host.service.START" == intent.action) {
            HostApp.getInstance().ongoingNotificationController.onAlarm()
        }
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarms = AlarmCompat.canScheduleExactAlarms(context)
            Logger.log("OngoingNotificationServiceReceiver", "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarms")
            // When exact alarms are not permitted, nothing is scheduled and no fallback alarm is
            // set.
            if (!canScheduleExactAlarms) {
                return
            }
            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            // Limiting the intent to this app's package means only this app's receiver gets the
            // broadcast.
            intent.setPackage(context.packageName)
            intent.action = "yo.host.service.START"

            // FLAG_CANCEL_CURRENT cancels any matching pending intent first, so scheduling again
            // replaces the earlier pending alarm instead of adding a second one.
            val pi = getBroadcastPendingIntent(
                context, requestCode = 42, intent, PendingIntent.FLAG_CANCEL_CURRENT
            )

            AlarmCompat.setExactAlarm(
                context,
                System.currentTimeMillis() + 1000,
                pi
            )
        }

    }

}
