package yo.activity

import android.app.KeyguardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import app.alarms.AlarmInstance
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import yo.alarm.AlarmContentProvider
import yo.host.YoWindowApplication

/**
 * An alarm that launches the app rings on the main screen: its prompt runs over the landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class AlarmLaunchTest {
    @Test
    fun alarmLaunchShowsItsPrompt() {
        Robolectric.setupContentProvider(AlarmContentProvider::class.java, AlarmContentProvider.AUTHORITY)
        val values = ContentValues().apply {
            put("year", 2026); put("month", 11); put("day", 14); put("hour", 7); put("minutes", 30)
            put("vibrate", 1); put("label", "Wake"); put("ringtone", ""); put("alarm_id", 1); put("alarm_state", 5)
        }
        val uri = RuntimeEnvironment.getApplication().contentResolver.insert(AlarmInstance.CONTENT_URI, values)!!
        // the phone is locked, as when an alarm rings
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intent = Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED").putExtra("_id", ContentUris.parseId(uri))
        val controller = startMainScreen(intent = intent)
        val prompt = mainFragment(controller)!!.appWindow.landscapeView.getHud().alarmPromptController
        pumpUntil { prompt.isRunning() }
        controller.pause().stop().destroy()
    }
}
