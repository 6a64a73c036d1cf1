/*
 * Starts the app with the umbrella option stored off, confirms that no alarm targets
 * CheckAlarmReceiver, then turns the option on through the options model and waits for such an
 * alarm.
 */
package yo.notification.rain

import android.app.AlarmManager
import app.wallpaper.NotificationOptions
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
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The umbrella reminder switched on (as the notification settings do) while the app runs gets
 * its morning alarm.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class RainSwitchTest {
    @Test
    fun theSwitchOnSetsTheMorningAlarm() {
        // The umbrella starts off here, so the check below can hold before the switch.
        useWeatherServer(""""notification":{"umbrella":false},""")
        val app = RuntimeEnvironment.getApplication()
        startWorkManager()
        loadHostModel()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Matches a scheduled alarm whose PendingIntent wraps an intent for CheckAlarmReceiver; a
        // null component gives null and no match.
        fun morningAlarm() = alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        check(!morningAlarm())
        NotificationOptions.umbrella.isEnabled = true
        // The flag is followed by apply(), as the settings do, before the alarm is awaited.
        YoModel.options.apply()
        pumpUntil { morningAlarm() }
    }
}
