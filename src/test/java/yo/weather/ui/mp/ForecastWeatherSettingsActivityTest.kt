package yo.weather.ui.mp

import stubs.loadModel
import stubs.pumpUntil
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.activity2.WeatherIntents
import app.base.ActivityAwareController
import app.services.AppServices
import app.debug2.Localizer
import app.stations.ForecastSettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.thread.ThreadControllers
import weather.R
import yo.lib.mp.model.server.YoServer
import org.junit.After
import yo.lib.mp.model.weather.WeatherManager

/**
 * The forecast provider screen, opened by the weather settings' intent: the provider tapped in its
 * list is the forecast provider once the screen is left.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastWeatherSettingsActivityTest {
    @After
    fun release() {
        ThreadControllers.unregister(Looper.getMainLooper().thread)
        YoServer.version = 0
    }

    @Test
    fun providerTappedBecomesTheForecastProvider() {
        val app = RuntimeEnvironment.getApplication()
        loadModel()
        // the host's start would load the strings here (LocaleManager); English keys stand for them
        Localizer.loadTask = CallbackTask {}
        // the host hands its ongoing-notification controller to the services (not started here)
        AppServices.ongoingNotificationController = object : ActivityAwareController() {}
        // the intent the weather settings send, resolved through the manifest
        val intent = WeatherIntents.forecastWeatherSettings(null)
        val resolved = checkNotNull(app.packageManager.resolveActivity(intent, 0)).activityInfo.name
        assertEquals(ForecastWeatherSettingsActivity::class.java.name, resolved)
        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, intent).setup().get()
        pumpUntil { activity.isReady }
        shadowOf(Looper.getMainLooper()).idle()

        val before = WeatherManager.getProviderId("forecast")
        val ids = ForecastSettingsViewModel.getProviderIds(false)
        val index = ids.indexOfLast { it != "" && it != before }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        checkNotNull(list.findViewHolderForAdapterPosition(index)).itemView.performClick()
        activity.onBackPressed()

        assertNotEquals(before, ids[index])
        assertEquals(ids[index], WeatherManager.getProviderId("forecast"))
    }
}
