/*
 * Posts three notifications on one channel, then sends an explicit broadcast to each of two
 * receivers in turn and reads the active notification ids after each delivery.
 */
package yo.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The end-of-day alarms remove the rain (id 32) and temperature-leap (id 33) notifications and
 * leave the others.
 */
@RunWith(RobolectricTestRunner::class)
class CancelNotificationReceiverTest {
    @Test
    fun eachAlarmRemovesItsOwnNotification() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("warnings", "Warnings", NotificationManager.IMPORTANCE_DEFAULT))
        for (id in listOf(32, 33, 34)) {
            // Id 34 is a control that neither receiver is expected to remove.
            manager.notify(id, Notification.Builder(context, "warnings").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        }

        context.sendBroadcast(Intent().setComponent(ComponentName(context, yo.notification.rain.CancelNotificationReceiver::class.java)))
        // sendBroadcast only queues delivery on the main looper, and idling it runs the receiver's
        // onReceive before the manager is read.
        ShadowLooper.idleMainLooper()
        // Sorting makes the comparison independent of the order in which activeNotifications lists
        // them.
        assertEquals(listOf(33, 34), manager.activeNotifications.map { it.id }.sorted())

        context.sendBroadcast(Intent().setComponent(ComponentName(context, yo.notification.temperatureleap.CancelNotificationReceiver::class.java)))
        ShadowLooper.idleMainLooper()
        // A single id is left, so no sort is needed here.
        assertEquals(listOf(34), manager.activeNotifications.map { it.id })
    }
}
