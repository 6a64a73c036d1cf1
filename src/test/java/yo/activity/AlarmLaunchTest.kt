package yo.activity

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import app.alarms.AlarmInstance
import app.wallpaper.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import rs.lib.mp.gl.ui.Button2
import stubs.StartsApp
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import wakelock.FullWakeLockHolder
import yo.alarm.AlarmContentProvider
import yo.alarm.lib.AlarmStateManager
import yo.host.YoWindowApplication
import java.time.Duration

/**
 * An alarm launches the app when its time comes and rings on the main screen: its prompt runs
 * over the landscape, and its Dismiss button dismisses the instance (state 7) and turns the
 * one-time alarm off; the screen then stays on while it is touched.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class AlarmLaunchTest {
    @Test
    fun alarmLaunchShowsItsPromptAndDismissTurnsItOff() {
        Robolectric.setupContentProvider(AlarmContentProvider::class.java, AlarmContentProvider.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        val values = ContentValues().apply {
            put("hour", 7); put("minutes", 30); put("daysofweek", 0); put("enabled", 1); put("vibrate", 1)
            put("delete_after_use", 0); put("label", "Wake"); put("ringtone", "")
        }
        val alarmId = ContentUris.parseId(app.contentResolver.insert(Uri.parse("content://yo.app.deskclock.provider/alarms"), values)!!)
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user allows exact alarms
        AlarmStateManager.scheduleAlarm(app, alarmId)
        // its time comes while the phone is locked
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == AlarmStateManager.StateChangeReceiver::class.java.name }
            .operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        val instanceId = intent.getLongExtra("_id", -1)

        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30_000)
        val controller = startMainScreen(intent = intent)
        val window = mainFragment(controller)!!.appWindow
        val prompt = window.landscapeView.getHud().alarmPromptController
        pumpUntil { prompt.isRunning() }
        window.glThreadController.post { (prompt.view!!.getChildAt(1) as Button2).onAction.dispatch(null) }
        pumpUntil { AlarmInstance.getInstance(app.contentResolver, instanceId)!!.alarmState != 5 }
        assertEquals(7, AlarmInstance.getInstance(app.contentResolver, instanceId)!!.alarmState)
        assertFalse(AlarmStore.alarms.all[alarmId.toString()]!!.isEnabled())

        // the screen stays on over the lock screen while it is touched, past the screen's timeout
        assertTrue(FullWakeLockHolder.isHeld())
        controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(FullWakeLockHolder.isHeld())
        controller.pause().stop().destroy()
    }
}
