package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkManager
import app.core.TimeUtils
import app.ongoing.NotificationController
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
import stubs.connectNetwork
import stubs.pumpUntil
import stubs.runInMainProcess
import stubs.startMainScreen
import yo.host.YoWindowApplication
import yo.host.ui.options.NotificationSettingsActivity
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager

/**
 * The ongoing notification (on by default) keeps the home's weather downloads scheduled once the
 * app is left: run later, they bring the home's weather from the stand-in into the notification;
 * switched off in its settings, the notification's downloads are cancelled.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class OngoingNotificationDownloadTest {
    @Test
    fun theHomeWeatherIsDownloadedWhileTheAppIsAway() {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager runs work in this process, but the network is not up: the downloads wait
        runInMainProcess()
        val controller = startMainScreen()
        // Android starts the service the app asked for
        Robolectric.buildService(OngoingNotificationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        controller.pause().stop()
        val home = YoModel.locationManager.resolveHomeId()
        val request = YoModel.locationManager.createWeatherRequest(home, "current")
        val appDownload = WeatherManager.getCache().getRecord(request, false)!!.getDownloadTime()

        // 20 minutes on, the home's current weather is due; the network comes back (a second on
        // by the real clock, which times the downloads in whole seconds)
        TimeUtils.setFakeTime(System.currentTimeMillis() + 20 * 60_000L)
        Thread.sleep(1000)
        connectNetwork()
        pumpUntil { WeatherManager.getCache().getRecord(request, false)!!.getDownloadTime() != appDownload }
        val workManager = WorkManager.getInstance(app)
        fun scheduled() = workManager.getWorkInfosByTag("weather_download").get().filter { !it.state.isFinished }.flatMap { it.tags }.toSet()
        assertEquals(setOf("current", "forecast").map { WeatherDownloadWorker.buildWorkName(home, it) }.toSet(),
            scheduled() - setOf("weather_download", WeatherDownloadWorker::class.java.name))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun title() = manager.getNotification(NotificationController.getNotificationId(app))?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        pumpUntil { title()?.matches(Regex("-?\\d+° Oxford")) == true }

        // the switch off in the notification settings, then the settings left
        val settings = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup()
        pumpUntil { settings.get().isReady && settings.get().currentFragment != null }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.get().currentFragment as NotificationSettingsActivity.NotificationSettingsFragment
        checkNotNull(fragment.findPreference<SwitchPreferenceCompat>("show")).performClick()
        settings.pause().stop()
        pumpUntil { scheduled().isEmpty() }
    }
}
