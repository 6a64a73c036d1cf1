/*
 * Runs the current weather provider screen against a local server and checks two things: the
 * Default row's summary and the provider the user taps. Before the screen is built, the model,
 * server address, fixed home and the home's own provider are set up, because the screen reads them
 * when it is created. The test first waits for the Default row's weather to load and then lays out
 * the list, so that the rows exist as views before any row is read or tapped. The server runs once
 * per class, and the thread registration and server version are reset after each test.
 */
package yo.weather.ui.mp

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.base.ActivityAwareController
import app.debug2.Localizer
import app.services.AppServices
import app.stations.ItemType
import app.stations.ProviderItem
import app.ui.weather.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.thread.ThreadControllers
import stubs.StandInServer
import stubs.loadModel
import stubs.pumpUntil
import stubs.setFixedHome
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager

/**
 * The current weather provider screen, opened as the weather settings open it, on a home whose
 * place names its own provider: the "Default" row names that provider once its weather is in, and
 * the provider tapped in the list is the current weather provider once the screen is left.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentWeatherSettingsActivityTest {
    @After
    fun release() {
        // These are process-wide static values, so they are reset after each test to keep them
        // from carrying over into the next test.
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        YoServer.version = 0
    }

    @Test
    fun defaultRowNamesThePlacesProviderAndTappedProviderIsKept() {
        loadModel()
        Localizer.loadTask = CallbackTask {}
        AppServices.ongoingNotificationController = object : ActivityAwareController() {}
        // Points the server at the local port that startServer opened before any test ran.
        YoServer.instantiate("http://localhost:$PORT", "test-client")
        YoServer.version = 0
        setFixedHome("2640729")
        YoModel.locationManager.selectedId = "#home"
        // The home id can resolve to null; checkNotNull fails the test at this line instead of
        // failing later.
        val home = LocationInfoCollection.get(checkNotNull(YoModel.locationManager.resolveHomeId()))
        // The home's own provider for "current" is the name the Default row is expected to show.
        home.serverInfo.setProviderId("current", "yrno")

        val activity = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java).setup().get()
        val items = activity.viewModel.items.value
        // The Default row is the provider item whose itemId is empty.
        val default = items.first { it is ProviderItem && it.itemId == "" } as ProviderItem
        // Its extras gain a temperature only once the weather has loaded, and the summary is read
        // only after that.
        pumpUntil { default.extras?.temperature != null }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        // A 1000 by 10000 area lets the RecyclerView bind holders for every row, so
        // findViewHolderForAdapterPosition finds them.
        list.layout(0, 0, 1000, 10000)
        val row = checkNotNull(list.findViewHolderForAdapterPosition(items.indexOf(default))).itemView
        assertEquals(WeatherManager.getProviderName("yrno"), row.findViewById<TextView>(R.id.summary).text.toString())

        // Taking a real provider row that is not the current one makes the final assertion prove
        // that the choice changed.
        val index = items.indexOfLast { it is ProviderItem && it.type == ItemType.TYPE_PROVIDER && it.itemId != "" && it.itemId != WeatherManager.getProviderId("current") }
        checkNotNull(list.findViewHolderForAdapterPosition(index)).itemView.performClick()
        activity.onBackPressed()
        // Runs the main-looper work posted on leaving the screen, so the tapped provider is stored
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((items[index] as ProviderItem).itemId, WeatherManager.getProviderId("current"))
    }

    companion object {
        private const val PORT = 8707

        /**
         * Starts the server script once for the whole class, on PORT.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = StandInServer.start("stubs/yoserver/server.py", PORT)
    }
}
