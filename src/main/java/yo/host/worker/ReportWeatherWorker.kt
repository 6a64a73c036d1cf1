/*
 * Sends one user weather report to the server as a one-time WorkManager job. enqueue turns a
 * ReportWeatherRequest into input data and schedules it under the unique name "SendWeatherWorker",
 * which cancel also targets. startWork waits for the model and drops reports older than their
 * maximum age. sendWeatherData then converts the input values into string parameters, adds server
 * parameters and posts them through UgcWebClient. The completer carries the result from the web
 * listener back to WorkManager, and sendTask lets a cancelled future abort the post in flight.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import compliance.Compliance
import app.core.BuildConfig
import app.host2.HostApp
import app.prompt.Log2
import weatherreport.ReportWeatherRequest
import app.core.TimeUtils
import ugc.UgcWebClient
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer
import java.util.concurrent.TimeUnit

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    /**
     * Assigned inside the loadModel callback; sendWeatherData and its web listener complete the
     * future through it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    private var sendTask: UgcWebClient.Cancellable? = null

    companion object {
        fun cancel(context: Context) {
            Log2.log("ReportWeatherWorker", "cancel")
            val manager = WorkManager.getInstance(context)
            manager.cancelUniqueWork("SendWeatherWorker")
        }

        fun enqueue(context: Context, data: ReportWeatherRequest) {
            Log2.log("ReportWeatherWorker", "enqueue")
            val manager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val inputData = data.toInputData()
            val builder = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
            // REPLACE below cancels any pending report so only the newest one is sent; the work
            // waits at least one second, needs a connected network, and retries start from a
            // five-minute exponential backoff.
            val request: OneTimeWorkRequest = builder
                .setInitialDelay(1,
                    TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            manager.enqueueUniqueWork("SendWeatherWorker",
                ExistingWorkPolicy.REPLACE,
                request)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        val log = { text: String -> Log2.log("ReportWeatherWorker", text) }
        log("startWork:")
        val future = CallbackToFutureAdapter.getFuture<Result> {
            HostApp.getInstance().loadModel {
                myCompleter = it
                HostApp.getInstance().loadModel {
                    val inputData = this.inputData
                    val request = ReportWeatherRequest.Companion.fromData(inputData)
                    // Example: a report stamped 10,000 ms ago with a maximum age of 5,000 ms is
                    // cancelled without being sent.
                    val age = TimeUtils.currentTimeMillis() - request.timestamp()
                    if (age > request.maxAgeMs()) {
                        log("skipping work because data is too old - $age ms")
                        myCompleter.setCancelled()
                        return@loadModel
                    }
                    sendWeatherData(this.inputData)
                }
            }
        }
        // The listener runs on MainThreadExecutor, so its initialize must have been called before
        // this point or getInstance throws; on cancellation it aborts the post in flight.
        future.addListener({ if (future.isCancelled) {
            sendTask?.let {
                it.cancel()
                sendTask = null
            }
        }
            if (future.isDone) {
                log("done")
            }
        }, MainThreadExecutor.getInstance())
        return future
    }

    private fun sendWeatherData(inputData: Data) {
        val log = { text: String -> Log2.log("ReportWeatherWorker", text) }
        val reportRequest = ReportWeatherRequest.Companion.fromData(inputData)
        log("send: gmt=" + TimeUtils.formatTime(reportRequest.timestamp()))
        val inputMap = inputData.keyValueMap
        val paramMap = inputMap
            .filter { entry ->
                // filter out null, NaN and holdFor
                entry.value?.let {
                    // let returns Unit for any non-null value, so the elvis branch fires only for
                    // null, while NaN floats and doubles are rejected inside let.
                    if (it is Float && it.isNaN() || it is Double && it.isNaN()) return@filter false
                } ?: return@filter false
                "holdFor" != entry.key
            }
            .mapValues { entry ->
                formatParam(entry.key, entry.value)
            }
            .toMutableMap()
        // Server parameters are written after the input values and cid last, so on a name clash
        // they override the report's own entry; a null server value is sent as the text "null".
        for (name in YoServer.params.keys()) {
            paramMap[name] = YoServer.params.get(name) ?: "null"
        }
        paramMap["cid"] = YoServer.clientId
        // Locked internet access returns failure, not retry, so WorkManager does not reschedule
        // this report.
        if (Compliance.isInternetAccessLocked()) {
            // internet access is locked, do not send
            log("send: InternetAccessLock")
            myCompleter.set(Result.failure())
            return
        }
        val web = UgcWebClient()
        // A failed post returns retry so the backoff from enqueue applies; the toast appears only
        // in debug builds.
        web.listener = { success: Boolean ->
            if (BuildConfig.DEBUG) {
                val message = "User weather send success=$success"
                val text = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG)
                text.show()
            }
            val result: Result = if (success) Result.success() else Result.retry()
            myCompleter.set(result)
        }
        // Kept so the future's cancel listener can abort this post.
        sendTask = web.postWeather(paramMap)
    }



    /**
     * Key checks come before type checks so lat, lon and utc_observed get their own formats; a
     * null result from a coordinate formatter becomes an empty string.
     */
    private fun formatParam(key: String, value: Any) = when {
        "lat" == key -> (value as Double?)?.let {
            LocationManager.formatLatitudeOrNull(it)
        } ?: ""

        "lon" == key -> (value as Double?)?.let {
            LocationManager.formatLongitudeOrNull(it)
        } ?: ""

        "utc_observed" == key -> TimeUtils.formatTime((value as Long)) + "Z"

        // Any other Double goes through the generic coordinate formatter, since lat and lon have
        // already matched above.
        value is Double -> value.let {
            LocationManager.formatEarthCoordinateOrNull(it)
        } ?: ""

        value is Int -> value.toString()

        value is Float -> value.toString()

        value is String -> value

        else -> throw IllegalArgumentException("Unexpected parameter $key")
    }


}
