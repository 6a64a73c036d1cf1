package compat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Notification channels: they exist from API 26 on; below it a notification needs none.
 */
object NotificationChannels {
    /**
     * Creates the channel, or updates its name and description when it exists already.
     */
    @JvmStatic
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
