/*
 * Walks through picking a station in the app as a user would, from the provider screen through the
 * stations map and back. The main screen starts first to give a home location. The provider
 * screen's checked stations header then starts the map for a result, and that map is built from
 * the recorded intent. Once the map's view model reports the stations, the test checks their count
 * and distance from home. It then dispatches two taps at one station's projected screen point and
 * hands the map's result back to the provider screen, whose row for that station must then be
 * checked.
 */
package yo.weather.ui.mp.map

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.stations.HeaderItem
import app.stations.StationItem
import app.stations.StationsViewModel
import app.ui.weather.R
import maps.LatLng2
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
import stubs.mainFragment
import stubs.pumpUntil
import stubs.startMainScreen
import yo.host.YoWindowApplication
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The weather stations map, opened from the current weather provider screen's stations header as a
 * user opens it: the stations that the weather server's stand-in lists near the home are on the
 * map, a tap on one's marker selects it and a second tap picks it, and the provider screen then
 * shows it as the chosen station.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
@Category(StartsApp::class)
class StationsMapActivityTest {
    @Test
    fun pickedStationComesBackAsTheProviderScreensStation() {
        // Both the fragment and its home info can be null, and either one fails the test here.
        val home = checkNotNull(mainFragment(startMainScreen())!!.getHomeLocationInfo())
        val settings = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java).setup().get()
        pumpUntil { settings.viewModel.items.value.any { it is StationItem } }
        val list = settings.findViewById<RecyclerView>(R.id.list)
        // The list is measured and laid out again on each call, so rows that changed after the
        // map's result are bound again before they are read.
        fun row(index: Int): View {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 10000)
            return checkNotNull(list.findViewHolderForAdapterPosition(index)).itemView
        }
        // The header whose checked flag is set is the one whose button opens the map.
        val header = settings.viewModel.items.value.indexOfFirst { it is HeaderItem && it.checked }
        row(header).findViewById<View>(R.id.button).performClick()
        // The recorded start holds the intent that both the map and receiveResult need.
        val started = shadowOf(settings).nextStartedActivityForResult

        val map = Robolectric.buildActivity(StationsMapActivity::class.java, started.intent).setup().get()
        val viewModel = ViewModelProviders.of(map).get(StationsViewModel::class.java)
        // The state's data can be read only once the load has succeeded.
        pumpUntil { viewModel.getStationsState().value?.isSuccess == true }
        val stations = checkNotNull(viewModel.getStationsState().value?.data)
        assertEquals(5, stations.size)
        for (station in stations) {
            // Location.distanceBetween writes the distance in metres into index 0 of this array.
            val metres = FloatArray(1)
            Location.distanceBetween(home.earthPosition.latitude.toDouble(), home.earthPosition.longitude.toDouble(), station.latitude, station.longitude, metres)
            // Each station must lie within 31 km of the home.
            assertTrue(metres[0] < 31000)
        }
        // two taps on a station's marker: the first selects it, the second picks it
        val station = stations[1]
        // The map projection turns the station's latitude and longitude into the pixel where its
        // marker is drawn.
        val point = map.map.getMapProjection().toScreenLocation(LatLng2(station.latitude, station.longitude))
        val container = map.findViewById<View>(yo.app.R.id.fragment_container)
        repeat(2) {
            val time = SystemClock.uptimeMillis()
            // A down and an up at the same point, 50 ms apart, make one tap.
            container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y.toFloat(), 0))
            container.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0))
            // Idling after each tap lets the first tap's selection be handled before the second
            // tap arrives.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(map.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)

        // Passing the started intent back lets the shadow match the result to the request the
        // settings screen made.
        shadowOf(settings).receiveResult(started.intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val index = settings.viewModel.items.value.indexOfFirst { it is StationItem && it.itemId == station.itemId }
        assertTrue(row(index).findViewById<RadioButton>(R.id.radio).isChecked)
    }
}
