/*
 * Runs a periodic WorkManager job that refreshes weather for one location and reports the outcome
 * through a completer-backed future. enqueue stores the location id, request id and client tag as
 * input data under a unique name from buildWorkName, so repeated calls for the same pair keep the
 * existing schedule. On each run startWork waits for HostApp to load its model. loadFromInputData
 * then returns success early when the cached or transient record is already updated; otherwise
 * startWeatherLoad starts a WeatherLoadTask whose finish signal settles the future. The completer
 * and task fields are shared by these steps and by onStopped, which cancels a running task.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.compat.DeviceUtils
import app.core.ThreadUtils
import app.host2.HostApp
import rs.lib.mp.task.Task2
import app.check.Assertions
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

    /**
     * Assigned in startWork before loadFromInputData runs, because every path below ends by
     * completing it with success, retry or cancellation.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    // hold task to be able to cancel it when needed
    var task: Task2? = null

    companion object {
        /**
         * Example: resolvedId "abc" and requestId "xyz" give "weather_download:abc/xyz", which
         * serves both as the unique work name and as a tag.
         */
        fun buildWorkName(resolvedId: String, requestId: String) = "weather_download:$resolvedId/$requestId"

        /**
         * Both requires throw IllegalArgumentException before anything is scheduled: the id left
         * after LocationId.stripGn must be non-empty, and ids beginning with "#" are rejected.
         */
        fun enqueue(resolvedId: String, requestId: String, clientItem: String) {
            require(!Assertions.isEqual(LocationId.stripGn(resolvedId), "")) { "locationId is an empty string" }
            require(!resolvedId.startsWith("#"))

            val workManager = WorkManager.getInstance(HostApp.getInstance().context)
            val workName = buildWorkName(resolvedId, requestId)
            val data = Data.Builder()
                .putString("locationId", resolvedId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The setting is in minutes, for example 30 gives 30 * 60_000 = 1,800,000 ms.
            val intervalMs = HostApp.getInstance().settings.getLong("job_controller_update_interval_minutes") * 60_000L
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, intervalMs, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("weather_download")
                .addTag(workName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already scheduled job with this name untouched, so new input data and
            // a new interval only take effect when no such job exists.
            workManager.enqueueUniquePeriodicWork(workName,
                ExistingPeriodicWorkPolicy.KEEP,
                request)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The completer is captured before loadModel so that the model callback, which may run
        // later, can still finish this future.
        val future = CallbackToFutureAdapter.getFuture<Result> {
            completer = it
            HostApp.getInstance().loadModel {
                loadFromInputData()
            }
        }
        return future
    }

    private fun startWeatherLoad(locationId: String, requestId: String, clientItem: String) {
        val model = HostApp.getInstance().model
        val locationManager = model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)

        if (WeatherManager.isLoading(
                locationId, requestId, request.providerId)
        ) {
            // Another load for the same location, request and provider is already running, so this
            // run reports success instead of starting a second one.
            completer.set(Result.success())
            return
        }
        request.background = HostApp.getInstance().sessionTracker.isInBackground()
        // Example: a clientItem of "abc" is sent as "abc_w".
        request.clientItem = "${clientItem}_w"

        // without a provider id on the request, fall back to the cached record's one
        val cacheRecord = WeatherManager.getCache().getRecord(request, false)
        val providerId: String? = request.providerId ?: cacheRecord?.providerId

        val settings = HostApp.getInstance().settings
        // The delay is set only when background weather is allowed for the resolved provider, the
        // app is launched and the screen is off; otherwise downloadDelay stays as
        // createWeatherRequest left it.
        if (settings.isBackgroundWeatherAllowed(providerId)
            && HostApp.getInstance().isLaunched) {
            val context = getApplicationContext()
            if (!DeviceUtils.isScreenOn(context)) {
                // screen is off, delay the download
                request.downloadDelay = settings.getLong("limit_background_weather_delay_ms")
            }
        }
        // The worker may have been stopped while the request was prepared; checking here avoids
        // starting a task after onStopped has already run.
        if (isStopped) {
            completer.setCancelled()
            return
        }
        val task = WeatherLoadTask(request)
        task.name = "${task.name}, from WeatherJobService"
        // Stored before start so onStopped can find and cancel it.
        this.task = task
        // report the result once the task has finished
        task.onFinishSignal.add { registerFinishHandler(task) }
        task.start()
    }

    private fun registerFinishHandler(task: Task2) {
        // The outcome is read inside HostApp.checkWork: a cancelled task cancels the future, an
        // error maps to retry, and a clean finish maps to success.
        HostApp.getInstance().checkWork {
            if (task.isCancelled) {
                completer.setCancelled()
                return@checkWork
            }

            val error = task.error
            if (error != null) {
                // we have error. We pass the intention to the system
                // with expected behavior: rerun attempt will be issued
                completer.set(Result.retry())
                return@checkWork
            }
            completer.set(Result.success())
        }
    }

    fun loadFromInputData() {
        val inputData = params.inputData
        // A missing key makes this cast throw rather than yield null.
        val locationId = inputData.getString("locationId") as String
        val locationInfo = LocationInfoCollection.getOrNull(locationId)
        // The location is no longer known, so the run is cancelled rather than retried.
        if (locationInfo == null) {
            completer.setCancelled()
            return
        }
        val requestId = inputData.getString("requestId") as String
        val clientItem = inputData.getString("clientItem") as String

        val model = HostApp.getInstance().model
        val locationManager = model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)
        // For the home location with geolocation on, freshness is judged by the best transient
        // record, found through a callback that either succeeds or falls through to
        // startWeatherLoad, so this method returns without completing the future itself.
        if ("#home" == locationId && locationManager.isGeoLocationEnabled) {
            locationManager.findBestTransientWeatherRecord(
                true, requestId, WeatherCacheRecord.Callback { record ->
                    if (record != null && record.isUpdated()) {
                        completer.set(Result.success())
                    } else {
                        startWeatherLoad(locationId, requestId, clientItem)
                    }
                })
            return
        }
        val record = WeatherManager.getCache().getRecord(request, false)
        // An updated cached record needs no download, so the run succeeds without network work.
        if (record != null && record.isUpdated()) {
            completer.set(Result.success())
            return
        }
        startWeatherLoad(locationId, requestId, clientItem)
    }

    override fun onStopped() {
        // Cancellation is posted to the background thread; the task is cancelled only if still
        // running, and the field is cleared whenever a task was held.
        ThreadUtils.backgroundThread.post { task?.let {
            if (it.isRunning) {
                it.cancel()
            }
            task = null
        } }
    }
}
