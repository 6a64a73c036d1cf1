package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.Intent
import app.core.TimeUtils
import org.junit.Assert.assertEquals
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
 * The sudden warming or cooling notice: the afternoon check's alarm, delivered as Android delivers
 * it, has the home weather loaded from the stand-in server, whose forecast for Innsbruck (a place
 * of foehn days) is 8 degrees warmer or cooler tomorrow than today, so the notice is posted.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class TemperatureLeapNotificationTest {
    @Test
    fun aLeapInTheForecastRaisesTheNotice() {
        // the last check was two days ago
        val now = System.currentTimeMillis()
        useWeatherServer(""""lastTemperatureLeapCheckGmt":${now - 2 * TimeUtils.MILLI_SECONDS_IN_DAY},""")
        val app = RuntimeEnvironment.getApplication()
        startWorkManager()
        loadHostModel()
        setFixedHome("2775220")
        // the app's debug clock at 13:30 in Innsbruck (12:30 GMT), in the hours of the check: the
        // first such time from 10 hours ago, so that the forecast holds tomorrow and the same hours
        // of the day before
        val day = TimeUtils.MILLI_SECONDS_IN_DAY
        val from = now - 10 * TimeUtils.MILLI_SECONDS_IN_HOUR
        val afternoon = from - from % day + 12 * TimeUtils.MILLI_SECONDS_IN_HOUR + 30 * 60000L
        TimeUtils.setFakeTime(if (afternoon < from) afternoon + day else afternoon)

        CheckAlarmReceiver().onReceive(app, Intent(app, CheckAlarmReceiver::class.java))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        pumpUntil { manager.getNotification(33) != null }
        assertEquals("Innsbruck", shadowOf(manager.getNotification(33)).contentTitle)
        // the change in the unit shown (°F under the test's US locale): 8 °C is 14.4 °F
        val text = shadowOf(manager.getNotification(33)).contentText.toString()
        assertTrue(text, Regex("\\([+-](\\d+)°\\)").find(text)?.groupValues?.get(1)?.toInt() in 14..15)
    }
}
