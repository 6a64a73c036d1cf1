/*
 * Shows the location properties for the London id, clicks the landscape row, and checks that the
 * started intent resolves to the organizer activity. It then builds the organizer from that intent
 * and picks a landscape through the organizer's view model. The organizer's result goes back to
 * the properties, and the landscape stored for the same id is asserted. Providers, model and
 * location are set up before the fragment is shown.
 */
package yo.host.ui.landscape

import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.location.properties.LocationPropertiesFragment
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.LandscapeViewItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.loadHostModel
import stubs.pumpUntil
import stubs.putLondon
import stubs.showFragment
import stubs.startProviders
import yo.host.YoWindowApplication
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The organizer as a location's properties open it: the properties' landscape row starts the
 * organizer for a pick, and the landscape tapped there becomes the location's landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class LandscapeOrganizerActivityTest {
    @Test
    fun landscapePickedBecomesTheLocationsLandscape() {
        startProviders()
        // a first launch: no random landscape saved yet, so the organizer's Random category starts
        // from RandomLandscapeController's default
        loadHostModel()
        putLondon()
        val fragment = LocationPropertiesFragment()
        fragment.arguments = Bundle().apply {
            // The same id is read back from LocationInfoCollection at the end.
            putString("extra_location_id", "2643743")
            putBoolean("extra_is_home", false)
        }
        val properties = showFragment(fragment)

        properties.findViewById<android.view.View>(yo.app.R.id.landscape_section).performClick()
        val request = shadowOf(properties).nextStartedActivityForResult
        val app = RuntimeEnvironment.getApplication()
        // Resolving through the package manager checks that the manifest maps this intent to the
        // organizer, not just that a class name was set.
        val resolved = checkNotNull(app.packageManager.resolveActivity(request.intent, 0)).activityInfo.name
        assertEquals(LandscapeOrganizerActivity::class.java.name, resolved)
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, android.content.Intent(request.intent)).setup().get()
        // The organizer's fragment view must exist, and queued main-thread work must run, before
        // its view model is fetched and clicked.
        pumpUntil { organizer.currentFragment?.view != null }
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment's own store and this factory give back the instance already kept there for
        // this class, if there is one.
        val viewModel = ViewModelProvider(organizer.currentFragment!!, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.onItemClick(0, LandscapeViewItem("native", "com.yowindow.town"))
        shadowOf(Looper.getMainLooper()).idle()
        // The pick must finish the organizer before its result code and intent are read.
        check(organizer.isFinishing)
        // Hands the organizer's result to the properties as Android would, matched by the original
        // request intent; the idle after it lets the properties apply it.
        shadowOf(properties).receiveResult(request.intent, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("com.yowindow.town", LocationInfoCollection.get("2643743").landscapeId)
    }
}
