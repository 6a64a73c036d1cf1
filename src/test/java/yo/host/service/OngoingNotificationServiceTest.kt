package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import app.host2.HostApp
import app.ongoing.NotificationController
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
 * The ongoing notification, started as Android starts its service, shows the home location's
 * temperature once the home weather has come from the weather server's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationServiceTest {
    @Test
    fun theNotificationShowsTheHomeTemperature() {
        useWeatherServer()
        val app = RuntimeEnvironment.getApplication()
        startProviders()
        Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val id = NotificationController.getNotificationId(app)
        fun title() = manager.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        pumpUntil { HostApp.getInstance().isModelFinished() }
        // the title is "<temperature> <home>": "?" until the home weather is in, then its degrees
        pumpUntil { title()?.matches(Regex("-?\\d+°? \\S.*")) == true }
    }
}
