package app.location.properties

import android.view.View
import app.debugpanel.AppGlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.answerPermissionRequest
import stubs.deviceAt
import stubs.mainFragment
import stubs.onGlThread
import stubs.openLocationSearch
import stubs.rowName
import stubs.searchRows
import stubs.shownText
import stubs.startMainScreen
import stubs.tap
import stubs.tapForMenu
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel

/**
 * The home's "Use current location", as a user reaches it: the header's search, a finger held on
 * the home row, Properties, then the switch; the system asks for the location permissions that the
 * manifest declares and the user answers yes; the device's fix (in Prague, a place of the weather
 * stand-in's table) becomes the home, and the main screen shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class UseCurrentLocationTest {
    @Test
    fun theDevicesFixBecomesTheHome() {
        // at home in Cairns, the device in Prague
        val controller = startMainScreen(""""tutorialComplete":true,""", "2172797")
        deviceAt(50.09, 14.42)

        val home = searchRows(openLocationSearch(controller)).first { rowName(it) == "Cairns" }
        tap(shownText(tapForMenu(home, holdMs = 1000), "Properties")!!, afterMs = 1000)
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        val asked = answerPermissionRequest(properties, yes = true) { tap(properties.findViewById<View>(R.id.use_current)) }
        assertTrue(asked.toString(), "android.permission.ACCESS_FINE_LOCATION" in asked)

        properties.onBackPressed()
        shadowOf(controller.get()).receiveResult(started.intent, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        val window = mainFragment(controller)!!.appWindow
        waitUntil(60) { window.glModel.location.info?.getName() == "Prague" && window.glModel.momentModel.weather.have }
        assertEquals("gn:3067696", YoModel.locationManager.resolveHomeId())
        val title = onGlThread(window) { (window.glView as AppGlView).screen.header.getTitleController() }
        waitUntil { onGlThread(window) { "Prague" in UiTestStage.texts(title) } }
    }
}
