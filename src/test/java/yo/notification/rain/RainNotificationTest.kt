package yo.notification.rain

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.setFixedHome
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.host.YoWindowApplication

/**
 * The umbrella reminder: the morning alarm, delivered as Android delivers it, has the home
 * weather loaded from the stand-in server; its forecast holds rain before the evening, so the
 * reminder is posted.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class RainNotificationTest {
    @Test
    fun aRainForecastRaisesTheReminder() {
        useWeatherServer()
        val app = RuntimeEnvironment.getApplication()
        startWorkManager()
        loadHostModel()
        // home: a wet place of the stand-in's where it is now between the morning check (7:00)
        // and the evening (21:00)
        val hourGmt = System.currentTimeMillis() / 3600000
        val placeId = listOf("2409306" to 0, "2172797" to 10).first { (hourGmt + it.second) % 24 in 7..20 }.first
        setFixedHome(placeId)

        CheckAlarmReceiver().onReceive(app, Intent(app, CheckAlarmReceiver::class.java))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        pumpUntil { manager.getNotification(32) != null }
        // a tap opens the main screen as the reminder's opening
        val opened = shadowOf(manager.getNotification(32).contentIntent).savedIntent
        assertTrue(opened.hasCategory("rain_notification"))
    }
}
