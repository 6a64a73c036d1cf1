package screen.phone

import android.Manifest
import android.app.AlertDialog
import android.widget.TextView
import app.debugpanel.AppGlView
import app.guides.InitialLocationSearchGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StartsApp
import stubs.answerPermissionRequest
import stubs.deviceAt
import stubs.mainFragment
import stubs.onGlThread
import stubs.openLocationSearch
import stubs.startMainScreen
import stubs.tap
import stubs.waitUntil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.ui.UiTestStage
import yo.lib.mp.model.YoModel

/**
 * A first start (the home found by IP, none fixed), the device's fix in Sydney: the home guide's
 * search's "Use current location", with the location permission asked and refused, shows the
 * app's dialog and changes nothing; with it granted, Sydney becomes the home, the guide ends and the main
 * screen shows Sydney's weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w411dp-h891dp")
@Category(StartsApp::class)
class CurrentLocationHomeTest {
    @Test
    fun theDevicesFixBecomesTheHome() {
        val controller = startMainScreen()
        val window = mainFragment(controller)!!.appWindow
        val guides = window.startupTutorials
        waitUntil { guides.currentGuide is InitialLocationSearchGuide }
        val guide = guides.currentGuide as InitialLocationSearchGuide
        val app = RuntimeEnvironment.getApplication()
        deviceAt(-33.87, 151.21)
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // asked and refused: the app's dialog, and the home, the geo location and the guide stay as
        // they were
        val search = openLocationSearch(controller)
        answerPermissionRequest(controller.get(), yes = false) { tap(search.findViewById(R.id.button)) }
        waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("denied location access"))
        dialog.dismiss()
        assertNull(YoModel.locationManager.fixedHomeId)
        assertFalse(YoModel.locationManager.isGeoLocationEnabled)
        assertTrue(guide.isRunning)
        controller.get().onBackPressed()

        // granted (in the app's settings, which the dialog opens): Sydney is the home, the guide
        // ends, and the screen shows Sydney's weather
        shadowOf(app).grantPermissions(*permissions)
        tap(openLocationSearch(controller).findViewById(R.id.button))
        waitUntil(60) { window.glModel.location.info?.getName() == "Sydney" && !guide.isRunning && window.glModel.momentModel.weather.have }
        assertEquals(window.glModel.location.info?.id, YoModel.locationManager.fixedHomeId)
        val title = onGlThread(window) { (window.glView as AppGlView).screen.header.getTitleController() }
        waitUntil { onGlThread(window) { "Sydney" in UiTestStage.texts(title) } }
    }
}
