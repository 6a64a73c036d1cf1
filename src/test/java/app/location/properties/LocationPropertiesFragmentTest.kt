package app.location.properties

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.thread.ThreadControllers
import stubs.loadModel
import stubs.putLondon
import stubs.showFragment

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
        putLondon()

        val fragment = LocationPropertiesFragment()
        fragment.arguments = Bundle().apply {
            putString("extra_location_id", "2643743")
            putBoolean("extra_is_home", false)
        }
        val activity = showFragment(fragment)
        assertEquals("London", activity.title.toString())

        assertTrue(fragment.handlesBackPress())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("2643743", shadowOf(activity).resultIntent.getStringExtra("extra_location_id"))
    }
}
