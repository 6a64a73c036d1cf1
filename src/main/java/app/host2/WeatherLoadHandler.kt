/*
 * Reacts to finished weather loads once register() has added its listener to WeatherManager.
 * Successful, uncancelled loads that carry a download are routed by request id. Current results
 * resync the clock correction with the server time, check location digests and may set the first
 * home's provider, while forecast results do only the provider step. A mismatched or missing
 * digest schedules a DownloadLocationInfoWorker download, and unexpected states are reported to
 * CrashReporter.
 */
package app.host2

import android.content.pm.PackageManager
import app.core.ThreadUtils as AppThreads
import app.core.CrashReporter
import app.core.Logger
import kotlinx.serialization.json.jsonObject
import app.core.TimeUtils
import app.check.Assertions
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.getObject
import rs.lib.mp.json.getString
import rs.lib.mp.json.toJsonString
import rs.lib.mp.task.TaskEvent
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.FirstHomeWeatherProviders
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import kotlin.math.floor
import kotlin.math.roundToInt

class WeatherLoadHandler {
    private fun checkDigestMismatch(cityId: String, digest: String?) {
        // A null or empty digest is never compared, so it never triggers a download.
        if (digest == null || "" == digest) {
            return
        }
        val serverInfo = LocationInfoCollection.get(cityId).serverInfo
        val serverDigest = serverInfo.digest
        if (Assertions.equal(serverDigest, digest)) {
            return
        }
        // Only a digest that differs from the stored serverInfo digest reaches this point; it is
        // logged, and a download of that location's info is scheduled.
        Logger.info("Location digest mismatch digest=$digest, serverInfo.digest=${serverInfo.digest}")
        DownloadLocationInfoWorker.download(cityId, "newDigestReceivedWithWeather")
    }

    /**
     * Sync local location model digest with server digest. If digest are different, issue download location info task.
     */
    private fun checkLocationDigests(task: WeatherDownloadTask) {
        // A download without a JSON object makes checkNotNull throw before any digest is read.
        val json = checkNotNull(task.json?.jsonObject)
        val request = task.request
        val locationId = request.locationId
        val info = LocationInfoCollection.getOrNull(locationId)
        // With no local info for the location, the miss is reported with its id before the
        // download is scheduled.
        if (info == null) {
            with(CrashReporter) {
                setStringKey("id", request.locationId)
                setStringKey("resolvedId", locationId)
                recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            }
            // тогда качаем дайджест вне зависимости от результата сравнения
            DownloadLocationInfoWorker.download(
                locationId,
                clientItem = "checkDigestChange"
            )

            return
        }
        val serverInfo = info.serverInfo
        val locationObject = json.getObject("location/digest")
        val cityDigest = locationObject.getString("value")
        // The location's own digest is checked first. A district also has its parent city's digest
        // checked, read from location/cityDigest.
        checkDigestMismatch(locationId, cityDigest)
        if (serverInfo.isDistrict) {
            val cityId =
                checkNotNull(serverInfo.cityId) { "cityId missing" }
            val cityDigest2 = json.getObject("location/cityDigest").getString("value")
            if (cityDigest2 != null) {
                checkDigestMismatch(cityId, cityDigest2)
            } else {
                // The app's versionName goes into the report, and it stays ? if the package lookup
                // fails.
                var version: String? = "?"
                try {
                    version = HostApp.getInstance().context.packageManager.getPackageInfo(
                        HostApp.getInstance().context.packageName, 0
                    )
                        .versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger.logException(e)
                }
                CrashReporter.setStringKey("cityId", cityId)
                CrashReporter.setStringKey("resolvedId", locationId)
                CrashReporter.setStringKey("version", version)
                CrashReporter.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                DownloadLocationInfoWorker.download(
                    cityId,
                    clientItem = "checkDigestChange"
                )
            }
        }
    }

    private fun handleForecastWeatherLoaded(task: WeatherDownloadTask) {
        updateFirstHomeProvider("forecast", task)
    }

    private fun updateFirstHomeProvider(requestId: String, task: WeatherDownloadTask) {
        val locationManager = HostApp.getInstance().model.locationManager
        // This step runs only when a fixed home is set, and the resolved home id must match both
        // the request's location and the providers' firstHomeId.
        if (locationManager.fixedHomeId == null) return
        val fixedHomeId = locationManager.resolveHomeId()
        if ("2640729" == fixedHomeId) {
            CrashReporter.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        if (!Assertions.equal(task.request.locationId, fixedHomeId)) {
            // it is not our location
            return
        }
        val weatherManager = WeatherManager
        var weatherProviders: FirstHomeWeatherProviders? = weatherManager.firstHomeWeatherProviders
        // Existing providers are reused; otherwise they are created for this home, and a null
        // result leaves everything unchanged.
        if (weatherProviders == null) {
            weatherProviders = weatherManager.createFirstHomeWeatherProviders(fixedHomeId)
        }
        if (weatherProviders == null) return
        val firstHomeId = weatherProviders.firstHomeId
        if (fixedHomeId != firstHomeId) {
            Logger.info("firstHomeId mismatch, skipped, homeId=$fixedHomeId, firstHomeId=$firstHomeId")
            return
        }
        val serverInfo = LocationInfoCollection.get(fixedHomeId).serverInfo
        var serverProviderId = serverInfo.getProviderId(requestId)
        // A server provider equal to the default for this request id is stored as null, so only
        // providers that differ from the default are recorded.
        if (weatherManager.getDefaultProviderId(requestId) == serverProviderId) {
            Logger.info("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        weatherProviders.setProvider(requestId, serverProviderId)
        weatherManager.apply()
    }

    private val weatherTaskListener: EventListener<Event2> = object : EventListener<Event2> {
        override fun onEvent(event: Event2) {
            // The casts assume every onWeatherTaskFinish event is a TaskEvent holding a
            // WeatherLoadTask; anything else throws ClassCastException.
            val weatherTask = (event as TaskEvent).task as WeatherLoadTask
            val request: WeatherRequest = weatherTask.request
            if (weatherTask.error != null || weatherTask.isCancelled) {
                return
            }
            val task = weatherTask.downloadTask ?: return
            // Request ids other than current and forecast fall through with no effect.
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(task)
            }
            if ("forecast" == request.requestId) {
                handleForecastWeatherLoaded(task)
            }
        }

    }

    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        syncServerTime(task)
        checkLocationDigests(task)
        updateFirstHomeProvider("current", task)
    }

    private fun syncServerTime(task: WeatherDownloadTask) {
        if (!task.isSuccess) return
        val json = checkNotNull(task.json?.jsonObject)
        AppThreads.getBackgroundThread().checkThread()
        val localTime = System.currentTimeMillis()
        val serverTime = TimeUtils.parseTime(json.getString("serverTime"))
        // An unset parse result is reported together with the full JSON, and the previous
        // correction is kept.
        if (TimeUtils.isUnset(serverTime)) {
            with(CrashReporter) {
                setStringKey("json", json.toJsonString())
                recordException(IllegalStateException("serverTime is NaN"))
            }
            return
        }
        // Both times are cut to whole minutes before subtracting, and the difference is rounded to
        // the nearest 30 minutes. A server 44 minutes ahead gives 44 / 30 = 1.47, which rounds to
        // 1, so delta is 30. At 47 minutes the ratio is 1.57, which rounds to 2, giving 60. A
        // server 10 minutes behind gives -0.33, which rounds to 0.
        val serverTimeFloor = floor(serverTime / 60000.0).toLong()
        val localTimeFloor = floor(localTime / 60000.0).toLong()
        val serverGmt = (serverTimeFloor - localTimeFloor).toInt() // minutes
        val delta = (serverGmt / 30.0f).roundToInt() * 30
        val prevCorrection = TimeUtils.getGmtCorrection()
        // When the rounded delta equals the stored correction, nothing is logged or saved, so
        // repeated loads with the same offset change nothing.
        if (prevCorrection == delta.toLong()) {
            return
        }
        Logger.severe(
            "Significant GMT difference between this computer and YoWindow server.\ndelta: $delta" + " min, gmt correction: " + delta + " min\n" +
                    "serverGmt=$serverTime\nlocalGmt=$localTime"
        )
        // TimeUtils gets the new correction at once, and GeneralOptions records the same value in
        // minutes.
        TimeUtils.setGmtCorrection(delta.toLong())
        GeneralOptions.gmtCorrectionMinutes = delta
        YoModel.options.apply()
    }

    fun register() {
        // Nothing in this class reacts to weather loads until this is called.
        WeatherManager.onWeatherTaskFinish.addListener(weatherTaskListener)
    }
}
