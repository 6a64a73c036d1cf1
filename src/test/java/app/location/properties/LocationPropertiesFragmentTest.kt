package app.location.properties

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import stubs.loadModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

/**
 * The location properties screen: opened for a location it shows the location's name as its
 * title, and back hands the location back to the caller as the screen's result.
 */
@RunWith(RobolectricTestRunner::class)
class LocationPropertiesFragmentTest {
    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
    }

    @Test
    fun showsTheLocationAndReturnsItOnBack() {
        loadModel()
        val json = """{"id": "2643743", "name": "London", "path": "2635167/6269131", "latitude": "51.5",
            "longitude": "-0.12", "e_time_zone": "+00:00"}"""
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(Json.parseToJsonElement(json).jsonObject)))

        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val activity = controller.setup().get()
        val fragment = LocationPropertiesFragment()
        fragment.arguments = Bundle().apply {
            putString("extra_location_id", "2643743")
            putBoolean("extra_is_home", false)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("London", activity.title.toString())

        assertTrue(fragment.handlesBackPress())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("2643743", shadowOf(activity).resultIntent.getStringExtra("extra_location_id"))
    }
}
