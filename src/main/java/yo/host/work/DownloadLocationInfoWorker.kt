/*
 * Runs a WorkManager job that downloads location info for a location that already has a resolved
 * id. download puts the id and client item into input data and enqueues the job under the id as
 * its unique name. startWork waits for the host model, then onHostReady builds the request and
 * starts a LocationInfoDownloadTask. The task's finish listener calls notifyTaskFinished, which
 * sets the completer only after the host's pending work settles. onStopped cancels the task held
 * in the task field on the main thread.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import rs.lib.mp.thread.ThreadControllers
import app.host2.HostApp
import app.prompt.Log2
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

    /**
     * Kept so onStopped can cancel the download; set in onHostReady and reset to null on stop.
     */
    var task: Task2? = null
    /**
     * Assigned in startWork's future builder; notifyTaskFinished is the only place it receives a
     * result.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Log2.log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            HostApp.instance.loadModel { onHostReady() }
        }
    }

    fun onHostReady() {
        val data = params.inputData
        // Both keys are required: a missing resolvedId or clientItem throws IllegalStateException
        // before any request is built.
        val resolvedId = checkNotNull(data.getString("resolvedId"))
        val clientItem = data.getString("clientItem") ?: throw IllegalStateException("clientItem missing")
        val request = ServerLocationInfoRequest(resolvedId)
        request.isBackground = HostApp.instance.sessionTracker.isBackground
        // The client item gets the suffix "_w", e.g. "search" is sent as "search_w".
        request.clientItem = "${clientItem}_w"
        val task = LocationInfoDownloadTask(request)
        this.task = task
        task.name = task.name + ", from DownloadLocationInfoWorker"
        task.onFinishSignal.add(object: EventListener<Event2> {
            override fun onEvent(event: Event2) {
                Log2.log("DownloadLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) Log2.log("error=" + task.error)
                // Removed before branching, so the listener handles only one finish event.
                task.onFinishSignal.remove(this)
                // A cancelled task ends here, so only tasks that finished without being cancelled
                // reach notifyTaskFinished.
                if (task.isCancelled) {
                    return
                }
                notifyTaskFinished(task)
            }
        })
        Log2.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.request)
        task.start()
    }

    private fun notifyTaskFinished(task: Task2) {
        Log2.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        val host = HostApp.instance
        // Completion waits for host.checkWork's callback, and an error yields Result.retry, so the
        // backoff set in download applies.
        host.checkWork {
            Log2.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.retry())
            } else {
                Log2.log("DownloadLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }


    companion object {
        @JvmStatic
        fun download(resolvedId: String, clientItem: String) {
            Log2.log("download(), resolvedId=${resolvedId}")
            val workManager = WorkManager.getInstance(HostApp.instance.context)
            val data = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The job waits for a connected network and retries with exponential backoff starting
            // at 5000 ms.
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(data)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    5000L,
                    TimeUnit.MILLISECONDS
                )
                .setConstraints(constraints)
                .build()
            // The resolved id itself is the unique work name, so each location id has at most one
            // queued job.
            val name = resolvedId
            // KEEP leaves an existing pending or running job for the same id in place and discards
            // this new request.
            workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
        }
    }

    override fun onStopped() {
        Log2.log("DownloadLocationInfoWorker.onStopped()")
        // The cancel and the field reset are posted to the main thread rather than run on the
        // thread calling onStopped.
        ThreadControllers.mainThreadController.post {
            task?.let {
                if (it.isRunning) it.cancel()
                task = null;
            }
        }

    }

}
