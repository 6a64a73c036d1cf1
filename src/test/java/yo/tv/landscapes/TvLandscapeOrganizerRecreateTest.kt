/*
 * Launches the TV landscape organizer with the intent that its TV button sends and waits for the
 * Ocean card before recreating the activity. It then clicks the card in the new instance and
 * checks the result that the organizer finishes with.
 */
package yo.tv.landscapes

import android.app.Activity
import android.content.Intent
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
import stubs.shownText
import stubs.startWorkManager
import stubs.useWeatherServer
import yo.host.YoWindowApplication

/**
 * The TV's landscape organizer made anew (as after a configuration change) still answers the
 * landscape picked in it.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television")
class TvLandscapeOrganizerRecreateTest {
    @Test
    fun aPickAfterRecreationIsAnswered() {
        useWeatherServer()
        startWorkManager()
        loadHostModel()
        // the intent of the TV's landscape button (TvFragment.openLandscapeOrganizer)
        val intent = Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", "com.yowindow.village")
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        // setup() drives the activity through create, start and resume with this intent.
        val controller = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup()
        // Waiting for Ocean first means the recreation happens on an organizer that has already
        // filled its list.
        pumpUntil { shownText(controller.get().window.decorView, "Ocean") != null }
        controller.recreate()
        // recreate() puts a new activity instance in the controller, so it is read again; the
        // earlier reference would be the destroyed one.
        val organizer = controller.get()
        pumpUntil { shownText(organizer.window.decorView, "Ocean") != null }
        // The label is not the clickable card, but its parent is. performClick returns false when
        // no click listener ran, and check turns that into a failure.
        check((shownText(organizer.window.decorView, "Ocean")!!.parent as android.view.View).performClick())
        // The organizer answers by finishing, so its result is read only once isFinishing turns
        // true.
        pumpUntil { organizer.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.ocean", shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
    }
}
