/*
 * Runs a WorkManager job that turns a coordinate fix into location info and then refreshes weather
 * for the "#home" location. The companion packs the fix into input data and enqueues it as unique
 * work. startWork waits for the host model to load, then onHostReady reads the data and starts a
 * CompositeTask holding the location info download. Only on success is a weather composite
 * appended to it. When the outer composite finishes, notifyTaskFinished completes the shared
 * completer, while onStopped cancels the composite through the compositeTask field.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.thread.ThreadControllers
import app.host2.HostApp
import app.prompt.Log2
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.GeoLocationMonitor
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class DownloadGeoLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {
    /**
     * Set in onHostReady and cleared in onStopped; null until the host model has loaded.
     */
    var compositeTask: CompositeTask? = null;
    /**
     * Assigned inside startWork's future builder, and only notifyTaskFinished sets a result on it,
     * so the returned future stays pending until then.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Log2.log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            // onHostReady is deferred until the host model is available, because it reads
            // HostApp.instance.model.
            HostApp.instance.loadModel { onHostReady() }
        }
    }

    fun onHostReady() {
        // isStopped comes from ListenableWorker; if WorkManager stopped the job while the model
        // loaded, no task is started.
        if (isStopped) {
            // stop() already called
            Logger.info("onHostReady(), worker already stopped, skipped")
            return
        }

        val data = params.inputData

        val lat: Double
        val lon: Double

        // With DEBUG_LOCATION on, only the coordinates are replaced by the monitor's debug values;
        // altitude, accuracy and clientItem still come from the input data.
        if (!GeoLocationMonitor.DEBUG_LOCATION) {
            // NaN defaults mark a missing key, e.g. data without "longitude" gives lon = NaN and
            // the check below throws.
            lat = data.getDouble("latitude", Double.NaN)
            lon = data.getDouble("longitude", Double.NaN)
        } else {
            lat = GeoLocationMonitor.debugLatitude
            lon = GeoLocationMonitor.debugLongitude
        }

        val altitude = data.getDouble("altitude", Double.NaN)
        val accuracy = data.getFloat("accuracy", Float.NaN)
        val clientItem = data.getString("clientItem")

        if (lat.isNaN() || lon.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$lat, lon=$lon")
        }
        val locationManager = HostApp.instance.model.locationManager
        // The request carries the coordinates as Float, while locationInfoKnown later receives the
        // original Double values.
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.isBackground = HostApp.instance.sessionTracker.isBackground
        request.clientItem = clientItem
        // A missing clientItem is only reported; the request still goes out with a null
        // clientItem.
        if (clientItem == null) {
            CrashReporter.report(IllegalStateException("clientItem missing"))
        }
        val task = LocationInfoDownloadTask(request)
        val compositeTask = CompositeTask()
        this.compositeTask = compositeTask
        // The callback captures this local composite rather than the field, which onStopped may
        // set to null.
        compositeTask.onFinishCallbackFun = { notifyTaskFinished(compositeTask) }

        compositeTask.add(task)
        task.name = task.name + ", from DownloadGeoLocationInfoWorker"
        // Runs when the location download ends: a cancelled task stops here, a failed one adds no
        // weather work, and only success records the info and queues weather loads.
        task.onFinishCallback = object : Task2.TaskFinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log2.log("DownloadGeoLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) Log2.log("error=" + task.error)
                if (task.isCancelled) {
                    return
                }
                if (task.isSuccess) {
                    // checkNotNull throws if a successful task has no info.
                    val info = checkNotNull(task.info)
                    locationManager.geoLocationMonitor.locationInfoKnown(lat, lon, altitude, accuracy, info)
                    val weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    val scheduler = HostApp.instance.weatherDownloadScheduler
                    // The scheduler flags pick the loads, so with both flags false the weather
                    // composite is added empty.
                    if (scheduler.isCurrentDownload) {
                        weatherTask.add(startWeatherSearch("current"))
                    }
                    if (scheduler.isForecastDownload) {
                        weatherTask.add(startWeatherSearch("forecast"))
                    }
                    // Appended to the outer composite that is already running, rather than started
                    // on its own.
                    compositeTask.add(weatherTask)
                }
            }
        }
        Log2.log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * Completion is deferred until the host's pending work settles, so the process is not let go
     * mid-save. An error result asks for a retry, so the backoff policy applies.
     */
    private fun notifyTaskFinished(task: Task2) {
        Log2.log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        val host = HostApp.instance
        host.checkWork {
            Log2.log("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            // Cancellation is checked before error, so a cancelled run is never turned into a
            // retry.
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.retry())
            } else {
                Log2.log("DownloadGeoLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    /**
     * All three members use the unique name "download-geo-location-info", so schedule, cancel and
     * isScheduled act on the same job.
     */
    companion object GeoScheduler {
        fun schedule(
            lat: Double,
            lon: Double,
            altitude: Double,
            accuracy: Float,
            clientItem: String?,
        ) {
            Logger.info("BackgroundLocationInfoDownloader.download(), scheduling...")
            val workManager = WorkManager.getInstance(HostApp.instance.context)
            val data = Data.Builder()
                .putDouble("latitude", lat)
                .putDouble("longitude", lon)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The job waits for a connected network, and each Result.retry is delayed by
            // exponential backoff starting at 5000 ms, e.g. 5 s, then 10 s, then 20 s.
            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(data)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5000,
                    TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build()
            val name = "download-geo-location-info"
            // REPLACE drops any pending or running job under this name, so only the newest fix is
            // processed.
            workManager.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel() {
            val workManager = WorkManager.getInstance(HostApp.instance.context)
            val name = "download-geo-location-info"
            workManager.cancelUniqueWork(name)
        }

        /**
         * Returns true if the work is enqueued or running, false if not.
         */
        val isScheduled: Boolean
            get() {
                val workManager = WorkManager.getInstance(HostApp.instance.context)
                val f = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
                try {
                    // f.get() blocks the calling thread until WorkManager answers.
                    val list = f.get()
                    if (list.size == 0) return false // no jobs
                    // Only the first WorkInfo for the name decides the result.
                    val state = list[0].state
                    return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
                } catch (e: ExecutionException) {
                    CrashReporter.report(e)
                } catch (e: InterruptedException) {
                    CrashReporter.report(e)
                }
                // Reached only after a failed or interrupted lookup, which is reported and read as
                // not scheduled.
                return false
            }
    }

    override fun onStopped() {
        Log2.log("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation and the field reset are posted to the main thread rather than run on the
        // thread calling onStopped.
        ThreadControllers.mainThreadController.post {
            compositeTask?.let {
                if (it.isRunning) it.cancel()
                compositeTask = null;
            }
        }

    }

    private fun startWeatherSearch(requestName: String): ActionTask {
        val result = ActionTask()
        // Started at once and finished by done() from whichever branch of the record callback ends
        // the search, so it stands for the whole search inside the weather composite.
        result.start()
        val locationManager = HostApp.instance.model.locationManager
        locationManager.findBestTransientWeatherRecord(false, requestName, object : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                    Log2.log("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=${requestName}, record: " +
                            if (record != null) "updated=${record.isUpdated()}, location=${record.locationId}" else "null")
                    Log2.log("request=$requestName, good weather record not found, instantly update weather")
                }
                // A missing or stale cached record triggers a fresh load for "#home"; an updated
                // record ends the search with no load.
                if (record == null || !record.isUpdated()) {
                    val weatherRequest = locationManager.createWeatherRequest("#home", requestName)
                    weatherRequest.background = true
                    weatherRequest.clientItem = "geoJob_s"
                    val providerId = weatherRequest.providerId

                    // A load for the same location and request is already running
                    if (WeatherManager.isLoading("#home", requestName, providerId)) {
                        // The ActionTask is finished here without waiting for the load that is
                        // already running.
                        result.done()
                        return
                    }
                    val weatherLoadTask = WeatherLoadTask(weatherRequest)
                    weatherLoadTask.name += ", from DownloadGeoLocationInfoWorker"
                    weatherLoadTask.onFinishSignal.add(object:  EventListener<Event2> {
                        override fun onEvent(event: Event2) {
                            Log2.log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherLoadTask.request)
                            if (weatherLoadTask.error != null) Log2.log("error=" + weatherLoadTask.error)
                            // Removing the listener makes it fire once per load.
                            weatherLoadTask.onFinishSignal.remove(this)
                            // The isFinished guard keeps done() from being called on a placeholder
                            // that has already ended, e.g. one cancelled with the composite.
                            if (!result.isFinished) result.done()
                        }
                    })
                    weatherLoadTask.start()
                }
                else {
                    // A cancelled placeholder is left as it is rather than marked done.
                    if (result.isCancelled) return
                    result.done()
                }
            }
        })
        return result
    }
}
