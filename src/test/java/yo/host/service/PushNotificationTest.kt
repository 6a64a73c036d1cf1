/*
 * Each push builds the messaging service with an intent whose extras are the message data, starts
 * it once, waits until notification 20 shows that push's title, then returns the intent its tap
 * would send. Both pushes read the same notification id, so the second check passes only if the
 * second push replaced the first's notification.
 */
package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.pumpUntil
import stubs.startProviders
import stubs.useWeatherServer
import yo.host.YoWindowApplication

/**
 * Push messages, delivered as Android starts the messaging service: a second one that comes
 * while the first's notification is still untapped replaces it, and its tap opens the app with
 * the second message's data.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class PushNotificationTest {
    @Test
    fun theNotificationOpensTheLatestMessage() {
        useWeatherServer()
        startProviders()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun push(title: String, landscape: String): Intent {
            val message = Intent().putExtra("title", title).putExtra("body", "A new landscape").putExtra("landscape", landscape)
            Robolectric.buildService(YoFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
            // Waiting for the title, not just for a notification, matters: after the first push,
            // notification 20 already exists, and the content intent read too early would still
            // hold the first push's landscape.
            pumpUntil { manager.getNotification(20)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }
            return shadowOf(manager.getNotification(20).contentIntent).savedIntent
        }
        assertEquals("com.yowindow.town", push("Town", "com.yowindow.town").getStringExtra("landscape"))
        // The second push's landscape read back through notification 20 shows its content intent
        // replaced the first one.
        assertEquals("com.yowindow.village", push("Village", "com.yowindow.village").getStringExtra("landscape"))
    }
}
