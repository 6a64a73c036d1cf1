package screen.phone

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import app.debugpanel.AppGlView
import app.location.properties.LocationPropertiesActivity
import app.locationsearch.LocationSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StartsApp
import stubs.mainFragment
import stubs.onGlThread
import stubs.openLocationSearch
import stubs.rowName
import stubs.searchRows
import stubs.startMainScreen
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage

/**
 * The location search, opened by a finger on the main screen's header title, as the app is
 * started (its servers from the stored server-address setting): a place typed is found and
 * picked, and the screen switches to it, here keeping its landscape; system Back and the search's
 * back arrow close the search; a recent row's Properties opens that location's properties screen,
 * and a rename there shows in the list and on the header.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class HeaderLocationSearchTest {
    @Test
    fun aPlaceIsFoundPickedAndRenamed() {
        // at home in Cairns
        val controller = startMainScreen(""""tutorialComplete":true,""", "2172797")
        val activity = controller.get()
        val fragment = mainFragment(controller)!!
        val window = fragment.appWindow
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun search() = fragment.childFragmentManager.findFragmentById(R.id.location_search_container) as LocationSearchFragment?
        fun open() = openLocationSearch(controller)

        // "Syd" finds Sydney; picked, the screen shows its weather in the landscape it had
        val landscape = window.glView.landscapeHost.landscape.getInfo()?.id
        val search = open()
        search.findViewById<EditText>(R.id.editor).setText("Syd")
        waitUntil { searchRows(search).firstOrNull()?.let(::rowName) == "Sydney" }
        searchRows(search)[0].performClick()
        waitUntil(60) { window.glModel.location.info?.getName() == "Sydney" && !window.isBusy() && window.glModel.momentModel.weather.have }
        assertEquals(landscape, window.glView.landscapeHost.landscape.getInfo()?.id)
        assertEquals(null, search())

        // system Back closes the search; the back arrow leaves the query first, then the search
        open()
        activity.onBackPressed()
        idle()
        assertEquals(null, search())
        val arrow = open().findViewById<View>(R.id.back_button)
        search()!!.requireView().findViewById<EditText>(R.id.editor).setText("Ber")
        arrow.performClick()
        idle()
        assertEquals("", search()!!.requireView().findViewById<EditText>(R.id.editor).text.toString())
        arrow.performClick()
        idle()
        assertEquals(null, search())

        // a long press on Sydney, now a recent location, opens its menu; Properties opens its screen
        val list = open()
        searchRows(list).first { rowName(it) == "Sydney" }.performLongClick()
        idle()
        val roots = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
        fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }
        val menu = roots.firstNotNullOf(::findList)
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title == "Properties" }
        menu.performItemClick(menu.adapter.getView(position, null, menu), position, menu.adapter.getItemId(position))
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        idle()
        assertEquals("Sydney", properties.title.toString())

        // renamed there and left, the new name shows in the list and on the main screen's header
        shadowOf(properties).clickMenuItem(R.id.action_rename)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input_text).setText("Harbour City")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        properties.onBackPressed()
        idle()
        assertTrue(properties.isFinishing)
        shadowOf(activity).receiveResult(started.intent, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        idle()
        assertTrue(searchRows(list).map(::rowName).toString(), searchRows(list).any { rowName(it) == "Harbour City" })
        val title = onGlThread(window) { (window.glView as AppGlView).screen.header.getTitleController() }
        waitUntil { onGlThread(window) { "Harbour City" in UiTestStage.texts(title) } }
    }
}
