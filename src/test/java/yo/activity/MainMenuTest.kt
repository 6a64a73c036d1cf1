package yo.activity

import android.os.Looper
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import stubs.StartsApp
import stubs.mainFragment
import stubs.startMainScreen
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity

/**
 * A menu action of the main screen opens its screen: the header's more button opens the overflow
 * menu, and its Settings item opens the settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class MainMenuTest {
    @Test
    fun settingsItemOpensSettings() {
        val controller = startMainScreen()
        // What the header's more button runs on its tap.
        mainFragment(controller)!!.appWindow.actionHandlers.moreAction()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val list = menu.findViewById<ListView>(R.id.overflow_menu_list)
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == 1L }
        list.performItemClick(null, position, 1L)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        controller.pause().stop().destroy()
    }
}
