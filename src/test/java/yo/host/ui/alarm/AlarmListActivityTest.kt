package yo.host.ui.alarm

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import app.wallpaper.AlarmStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.startProviders
import stubs.pumpUntil
import yo.host.YoWindowApplication

/**
 * The alarm list, opened as the app opens it: an alarm added there at the time picked is in the
 * alarm clock's store, on, and shows in the list.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class AlarmListActivityTest {
    @Test
    fun alarmAddedInTheListIsStored() {
        startProviders()
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        pumpUntil { activity.isReady && activity.currentFragment?.view != null }
        val list = activity.currentFragment!!.requireView() as ListView
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val before = list.adapter.count

        (list.getChildAt(list.childCount - 1) as Button).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(6, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val added = AlarmStore.alarms.all.values.single { it.hour == 6 && it.minutes == 45 }
        assertEquals(true, added.isEnabled())
        assertEquals(before + 1, list.adapter.count)
    }
}
