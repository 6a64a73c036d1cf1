package yo.activity

import android.os.Looper
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.mainFragment
import stubs.openOverflowMenu
import stubs.pumpUntil
import stubs.startMainScreen
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity

/**
 * A menu action of the main screen opens its screen: a finger on the header's more button opens
 * the overflow menu, and its Settings item opens the settings; back closes the landscape organizer that the
 * landscape button opens; the menu's Surprise button, then Football, starts the game.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class MainMenuTest {
    @Test
    fun menuActionsOpenTheirScreens() {
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val list = openOverflowMenu(controller)
        val position = (0 until list.adapter.count).first { list.adapter.getItemId(it) == 1L }
        list.performItemClick(null, position, 1L)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)

        // the landscape button opens the organizer; back closes it, the main screen stays
        val organizer = { mainFragment(controller)!!.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) }
        window.actionHandlers.landscapeAction()
        pumpUntil { organizer()?.isAdded == true }
        controller.get().onBackPressed()
        pumpUntil { organizer()?.isHidden != false }
        assertFalse(controller.get().isFinishing)

        // the menu's Surprise button, then Football: the game starts over the landscape
        window.actionHandlers.moreAction()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.surprise).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val surprises = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
        val football = (0 until surprises.adapter.count).first { surprises.adapter.getItemId(it) == 1L }
        surprises.performItemClick(null, football, 1L)
        waitUntil { window.gameController.activity != null }
        controller.pause().stop().destroy()
    }
}
