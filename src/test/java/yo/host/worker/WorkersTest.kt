package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.core.TimeUtils
import app.host2.HostApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StartsApp
import stubs.pumpUntil
import stubs.startWorkManager
import stubs.useWeatherServer
import weatherreport.ReportWeatherRequest
import yo.host.YoWindowApplication
import yo.host.work.DownloadGeoLocationInfoWorker
import yo.host.work.DownloadLocationInfoWorker
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.WeatherManager
import java.io.File

/**
 * The app's workers, run by WorkManager as the app enqueues them, against the stand-in weather
 * server, each to its result. One test: the app's start lives once per process.
 */
@RunWith(RobolectricTestRunner::class)
@Category(StartsApp::class)
@Config(application = YoWindowApplication::class)
class WorkersTest {
    @Test
    fun eachWorkerRunsToItsResult() {
        useWeatherServer()
        val app = RuntimeEnvironment.getApplication()
        startWorkManager()
        val stale = File(WeatherManager.weatherCachePath, "1_current.json")
        stale.parentFile!!.mkdirs()
        stale.writeText("{}")
        stale.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
        val workManager = WorkManager.getInstance(app)
        fun succeeded(name: String) =
            workManager.getWorkInfosForUniqueWork(name).get().firstOrNull()?.state == WorkInfo.State.SUCCEEDED

        HostApp.getInstance().loadModel {}
        // the host's load enqueues the cache purge: a file past its record's life goes
        pumpUntil { !stale.exists() }
        // and the showcase check: the showcase loads and queues the new landscapes check, which
        // sets the next check time
        pumpUntil { succeeded("show_whats_new") }
        assertTrue(YoModel.showcaseRepo.showcaseModel.groups.isNotEmpty())
        assertTrue(GeneralSettings.getNewLandscapesCheckGmt() > System.currentTimeMillis())
        // last week's showcase, as the app holds it: another version, without this week's first
        // group; the next check finds that group new, and the new landscapes check marks the notice
        val showcase = YoModel.showcaseRepo.showcaseModel
        showcase.serverModel.versionTimestamp = "2000-01-03"
        showcase.groups.removeAt(0)
        CheckShowcaseVersionWorker.enqueueDelayed(0, app)
        pumpUntil { GeneralSettings.isNewLandscapesNotificationPending() }

        // a location's info comes into the collection
        DownloadLocationInfoWorker.download("gn:2950159", "test")
        pumpUntil { succeeded("gn:2950159") }
        assertEquals("Berlin", LocationInfoCollection.get("gn:2950159").getName())

        // a user's weather report there reaches the report service, which takes only a whole report
        // (a weather, its time, the place, the client) and refuses others, which the worker retries
        val report = ReportWeatherRequest()
        report.weatherId = "rain"
        report.expirationAgeMs = UserWeatherOptions.keepWeatherMs
        report.time = TimeUtils.nowGmt()
        report.latitude = LocationInfoCollection.get("gn:2950159").earthPosition.latitude.toDouble()
        report.longitude = LocationInfoCollection.get("gn:2950159").earthPosition.longitude.toDouble()
        report.locationId = "gn:2950159"
        ReportWeatherWorker.enqueue(app, report)
        pumpUntil { succeeded("SendWeatherWorker") }

        // its weather comes into the cache
        WeatherDownloadWorker.enqueue("gn:2950159", "current", "test")
        val request = YoModel.locationManager.createWeatherRequest("gn:2950159", "current")
        pumpUntil { WeatherManager.getCache().getRecord(request, false)?.getDownloadTime() != null }

        // a geo position becomes the geo location's id
        DownloadGeoLocationInfoWorker.schedule(50.09, 14.42, Double.NaN, Float.NaN, "test")
        pumpUntil { succeeded("download-geo-location-info") }
        assertEquals("gn:3067696", YoModel.locationManager.geoLocationInfo.getLocationId())
        assertNotNull(LocationInfoCollection.getOrNull("gn:3067696"))
    }
}
