/*
 * A WorkManager job that gets a landscape id from the server's randomise script, avoids repeats
 * and queues that landscape's image downloads. startWork builds one CompositeTask that waits for
 * the model load and then asks the script for an id. onVistaLandscapeIdReady rejects ids that
 * match the current id or the history and asks again up to three times. Next,
 * onLandscapeShortIdKnown fetches the manifest, onManifestDownloadDone parses it, and
 * onManifestLoadDone informs the random controller and enqueues separate file-download work. Every
 * step adds its task to compositeTask, whose finish sets the worker result, while onStopped
 * cancels it.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.AppHolder
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import rs.lib.android.system.FileDownloadWorker
import rs.lib.mp.RsError
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    companion object {

        /**
         * Requests carry no input data and run only while a network is connected. Retries back off
         * linearly, starting from one hour.
         */
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val data = Data.Builder().build()
            val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val builder = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
                .setConstraints(networkConstraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return builder
        }
    }

    /**
     * Created anew in each startWork. Every step of the chain adds its task here, so one cancel or
     * error ends the whole run.
     */
    private lateinit var compositeTask: CompositeTask
    /**
     * Set once the id to download is chosen. Later steps read it through checkNotNull, so they
     * must run after onLandscapeShortIdKnown.
     */
    private var landscapeShortId: String? = null
    /**
     * Counts how many times the server was asked again after a duplicate id. It is reset in
     * startWork and stops growing at three.
     */
    private var randomizeVistaLandscapeAttemptCount = 0

    /**
     * Builds a separate WorkManager request that downloads one named file of the chosen landscape
     * into its cache directory.
     */
    private fun createLandsapeFileDownloadRequest(fileName: String): OneTimeWorkRequest {
        val shortId = checkNotNull(this.landscapeShortId)
        val dir = File(LandscapeServer.resolveCachePath(shortId))
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, fileName)
        val builder = FileDownloadWorker.createWorkRequest(url, dir)
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
        if (BuildConfig.debug) {
            // In debug builds, this second call replaces the one-hour backoff with ten seconds.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        return builder.build() as OneTimeWorkRequest
    }

    /**
     * Only a successful load of the manifest file into the landscape cache directory goes on to
     * parsing.
     */
    private fun downloadManifest(landscapeShortId: String) {
        val url = LandscapeServer.resolvePhotoFileUrl(landscapeShortId, "landscape.ywlj")
        val dir = LocalDirectory(LandscapeServer.resolveCachePath(landscapeShortId))
        val loadTask = CachedFileLoadTask(url, dir)
        loadTask.onFinishCallback = Task2.TaskFinishCallback {
            if (loadTask.isSuccess) {
                onManifestDownloadDone(dir)
            }
        }
        compositeTask.add(loadTask)
    }

    private fun onLandscapeShortIdKnown(landscapeShortId: String) {
        Logger.info("random-landscape onLandscapeShortIdKnown(), shortId=${landscapeShortId}")
        // Registers compositeTask with FilePurgeManager before anything is written to this
        // landscape's cache directory.
        FilePurgeManager.watch(compositeTask)
        this.landscapeShortId = landscapeShortId
        downloadManifest(landscapeShortId)
    }

    /**
     * Parses the downloaded manifest from the directory's file URI. A failed or cancelled parse is
     * only logged, and the chain stops there.
     */
    internal fun onManifestDownloadDone(dir: LocalDirectory) {
        val uri = Uri.fromFile(dir.native).toString()
        val loadTask = LandscapeManifestDiskLoadTask(uri)
        loadTask.onFinishSignal.add {
            if (loadTask.isSuccess) {
                onManifestLoadDone(checkNotNull(loadTask.result))
            } else {
                Logger.info("onManifestLoadDone(), error=${loadTask.error}, isCancelled=${loadTask.isCancelled}")
            }
        }
        compositeTask.add(loadTask)
    }

    /**
     * Tells the random controller the next landscape id before any image is fetched. It then
     * queues photo and mask every time, and depth and parallax maps only when the default view
     * declares them, so two to four requests. These run as independent work, and this worker's
     * result does not wait for them.
     */
    internal fun onManifestLoadDone(manifest: LandscapeManifest) {
        val controller = YoModel.landscapeManager.randomController
        val shortId = checkNotNull(this.landscapeShortId)
        val landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(shortId)
        controller.onNextReady(landscapeId)
        val requests = ArrayList<OneTimeWorkRequest>()
        requests.add(createLandsapeFileDownloadRequest("photo.jpg"))
        requests.add(createLandsapeFileDownloadRequest("mask.png"))
        val view = manifest.defaultView
        if (view.depthInfo != null) {
            requests.add(createLandsapeFileDownloadRequest("depth_map.jpg"))
        }
        if (view.parallaxInfo != null) {
            requests.add(createLandsapeFileDownloadRequest("parallax_map.jpg"))
        }
        WorkManager.getInstance(AppHolder.context).beginWith(requests).enqueue()
        Logger.info("enqueue landscape file downloads, landscapeId=${shortId}, requests.size=${requests.size}")
    }

    /**
     * Compares the server's id with the controller's current id and with every history entry.
     * Example: if it equals currentId and the attempt count is 0, the server is asked again and
     * the count becomes 1. After three such retries, a still-duplicate id is replaced by the first
     * history entry, or kept when the history is empty.
     */
    internal fun onVistaLandscapeIdReady(vistaShortId: String) {
        Logger.info("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=${vistaShortId}")
        val controller = YoModel.landscapeManager.randomController
        val vistaLandscapeId = LandscapeServer.resolvePhotoLandscapeUrl(vistaShortId)
        Logger.info("random-landscape onVistaLandscapeIdReady(), shortId=${vistaShortId}, currentId=${controller.currentId}")

        var isDuplicate = vistaLandscapeId == controller.currentId
        if (isDuplicate) {
            Logger.info("current duplicate ${vistaLandscapeId}")
        }
        val historyList = controller.historyList
        // run allows the early return@run, so the history scan is skipped when the current id
        // already matched. The scan itself does not stop at the first match.
        run {
            if (isDuplicate) return@run
            historyList.forEachIndexed { i, id ->
                if (vistaLandscapeId == id) {
                    Logger.info("history duplicate ${id}")
                    isDuplicate = true
                }
            }
        }
        var landscapeShortId = vistaShortId
        if (isDuplicate) {
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(vistaLandscapeId)
                randomizeVistaLandscapeAttemptCount++
                return
            }
            // just get some landscape from the history
            if (!historyList.isEmpty()) {
                landscapeShortId = LandscapeServer.getShortId(historyList.first())
            }
        }
        onLandscapeShortIdKnown(landscapeShortId)
    }

    /**
     * Asks the randomise script for another id, passing the id to avoid as "current" along with
     * the controller's counter. Its callback feeds the answer back into onVistaLandscapeIdReady,
     * which forms the retry loop.
     */
    internal fun randomizeVistaLandscapeOnServer(vistaLandscapeId: String) {
        val url = LandscapeServer.addBaseParams(LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL)
        Logger.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=${url}")
        val controller = YoModel.landscapeManager.randomController
        val url2 = url + "&current=${LandscapeServer.getShortId(vistaLandscapeId)}"
        val url3 = url2 + "&counter=${controller.counter}"
        val task = JsonDownloadTask(url3)
        task.onFinishCallback = Task2.TaskFinishCallback {
            Logger.info("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=${task.isSuccess}")
            if (!task.isSuccess) return@TaskFinishCallback
            val json = checkNotNull(task.json).jsonObject
            val shortId = JsonHelpers.getString(json, "id")
            // A response without an id ends the whole composite task with an error, which
            // startWork turns into Result.retry().
            if (shortId == null) {
                compositeTask.errorFinish(RsError("error", "shortId is null"))
                return@TaskFinishCallback
            }
            onVistaLandscapeIdReady(shortId)
        }
        compositeTask.add(task)
    }

    /**
     * Called when the WorkRequest is stopped.
     */
    override fun onStopped() {
        TimeUtils.getBackgroundThread().post {
            // The isInitialized check covers a stop that arrives before startWork has created the
            // task.
            if (this::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            Logger.info("random-landscape DownloadRandomLandscapeWorker.startWork()")
            randomizeVistaLandscapeAttemptCount = 0
            compositeTask = CompositeTask()
            compositeTask.setName("DownloadRandomLandscapeWorker")
            // Maps the composite outcome to WorkManager: cancellation cancels the future, any
            // error asks for a retry with the request's backoff, and anything else is success.
            compositeTask.onFinishCallback = Task2.TaskFinishCallback {
                Logger.info("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=${this.landscapeShortId}")
                val task = compositeTask
                if (!task.isSuccess) {
                    Logger.info("random-landscape error=${task.error}, cancelled=${task.isCancelled}")
                }
                if (task.isCancelled) {
                    completer.setCancelled()
                } else if (task.error != null) {
                    completer.set(Result.retry())
                } else {
                    completer.set(Result.success())
                }
            }
            val model = YoModel
            // The server is asked only after the model has loaded successfully, because the id to
            // avoid comes from the controller's currentId. If the load fails, nothing further is
            // chained.
            model.loadTask.runWhenFinished {
                val task = it
                if (!task.isSuccess) return@runWhenFinished
                Logger.info("random-landscape DownloadRandomLandscapeWorker.onHostReady()")
                val controller = model.landscapeManager.randomController
                randomizeVistaLandscapeOnServer(controller.currentId)
            }
            // Adding the model's load task makes the composite also wait for, and depend on, that
            // load.
            compositeTask.add(model.loadTask)

            // An exception while starting is reported and ends the work as a failure, without a
            // retry.
            try {
                compositeTask.start()
            } catch (e: Exception) {
                CrashReporter.reportError(e)
                completer.set(Result.failure())
            }
            "Random landscape download"
        }
    }
}
