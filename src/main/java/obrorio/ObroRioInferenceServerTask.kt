/*
 * Drives one sky mask request to its end as a composite task. It starts by uploading photo bytes
 * or, given the TaskParams of an existing server task, by polling that task at once. A reply with
 * mask bytes is stored and nothing further is submitted. A reply with a TaskStatus is stored and
 * followed by a DelayTask for the estimated time, capped at one minute, and then a new
 * DownloadMaskTask. A status of "failed", a missing reply, or a sixth polled status finishes the
 * task with an RsError.
 */
package obrorio

import analytics.Analytics
import app.core.BuildConfig
import app.core.TimeUtils
import app.core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.event.Event2
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import task.TaskMaskData
import task.TaskStatus
import task.TaskParams
import yo.lib.mp.model.options.DebugOptions

/**
 *
 * Client logic is following:
 * - upload photo to server (UploadPhotoTask)
 * - get response from server (task status): task id or sky mask bytes, estimated running time for server
 * - if task id is received, wait estimated time or 1 min and request task status again (DownloadMaskTask)
 * - handle both responses:
 *   - if sky mask bytes are received, store them
 *   - if task status is received, wait estimated time and request task status again
 */
class ObroRioInferenceServerTask : CompositeTask {

    /**
     * Holds the mask once a reply carries image bytes; it stays null on every path that finishes
     * with an error.
     */
    var maskBytes: ByteArray? = null
        private set
    /**
     * Latest server status; its taskParams tell submitDownloadMaskTask which task and file to
     * poll.
     */
    var status: TaskStatus? = null
        private set
    private var startTime = 0L
    private var downloadFailed = false
    /**
     * Counts download replies that carried a status; the status from the upload is not counted.
     */
    private var requestCount = 0

    private var waitTask: Task2? = null
    /**
     * Kept so the finish listener can read the result of the download that has just ended.
     */
    private var downloadTask: ResultTask<TaskMaskData>? = null

    private var photoBytes: ByteArray? = null
    private var taskParams: TaskParams? = null

    constructor() : super()

    /**
     * Starts with an upload of these bytes.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        taskParams = null
    }

    /**
     * Resumes polling a server task that already exists and skips the upload.
     */
    constructor(taskParams: TaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }


    /**
     * Records the start time for the total timing and picks the first child task from whichever
     * input the constructor set; with neither input it throws.
     */
    override fun doInit() {
        startTime = TimeUtils.currentTimeMillis()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams != null) {
            val params = taskParams ?: throw IllegalStateException("Required value was null.")
            // Wraps the params in a TaskStatus because submitDownloadMaskTask reads them from
            // status.
            status = TaskStatus(1L, params, null, null)
            submitDownloadMaskTask()
        } else throw Error("Not implemented")
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Sends the total time from doInit to the finish to analytics after the base finish
        // handling.
        Analytics.timing("total", TimeUtils.currentTimeMillis() - startTime)
    }

    /**
     * Routes a finished download. A null result, or one with neither status nor bytes, is an
     * error; bytes are kept; a status counts toward the poll limit and is then passed to
     * handleTaskStatus.
     */
    private fun handleDownloadMaskResult(result: TaskMaskData?) {
        // Once the composite is cancelled, late child results are ignored.
        if (isCancelled()) return
        Logger.debug("ObroRioInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null)); return
        }
        val status = result.task
        if (status == null) {
            val bytes = result.maskBytes
            if (bytes == null) {
                errorFinishThreadSafe(RsError("maskDownloadError", null, null)); return
            }
            this.maskBytes = bytes
        } else {
            requestCount++
            handleTaskStatus(status)
        }
    }

    private fun handleTaskStatus(status: TaskStatus) {
        Logger.debug("ObroRioInferenceServerTask", "handleTaskStatus: status=$status, requestCount=$requestCount")
        if ("failed" == status.status) {
            errorFinishThreadSafe(RsError("inferenceError", status.errorCode, null)); return
        }
        // After five pending replies requestCount is 5 and another wait follows; the sixth makes
        // it 6 and ends the task with an error.
        if (requestCount > 5) {
            Analytics.event("coupons_" + 5)
            errorFinishThreadSafe(RsError("maskDownloadError", null, null)); return
        }
        this.status = status
        Analytics.estimate(status.estimatedTime)
        submitWaitTask(status.estimatedTime)
    }

    /**
     * The upload reply carries either the mask at once or a task status to poll, and the status
     * goes straight to a wait without touching requestCount.
     */
    private fun handleUploadPhotoResult(result: TaskMaskData) {
        Logger.debug("ObroRioInferenceServerTask", "handleUploadPhotoResult: $result")
        val bytes = result.maskBytes
        if (bytes == null) {
            if (isCancelled()) return
            val task = result.task ?: return
            if ("failed" == task.status) {
                errorFinishThreadSafe(RsError("inferenceError", task.errorCode, null)); return
            }
            this.status = task
            Analytics.estimate(task.estimatedTime)
            submitWaitTask(task.estimatedTime)
        } else {
            maskBytes = bytes
        }
    }

    /**
     * Reached when the upload task produced no result, which ends the whole task with a generic
     * error.
     */
    private fun onUploadPhotoError() {
        Logger.debug("ObroRioInferenceServerTask", "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error", null, null))
    }

    /**
     * Runs when the delay ends and polls again unless the task was cancelled.
     */
    private fun onWaitTaskFinish() {
        Logger.debug("ObroRioInferenceServerTask", "onWaitTaskFinish")
        if (isCancelled()) return
        if (downloadFailed) {
            errorFinishThreadSafe(RsError("maskDownloadError", null, null)); return
        }
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        Logger.debug("ObroRioInferenceServerTask", "submitDownloadMaskTask")
        // Needs status set first; doInit sets it before the first poll, and each later poll
        // follows a wait that was scheduled after status was stored.
        val p = status?.taskParams ?: throw IllegalStateException("Required value was null.")
        val downloadTask = DownloadMaskTask(p)
        // Only one download runs at a time, so the listener reading this field gets the task that
        // just finished.
        this.downloadTask = downloadTask
        downloadTask.onFinishSignal.add { _: Event2 ->
            val task = this.downloadTask ?: throw IllegalStateException("Required value was null.")
            handleDownloadMaskResult(task.result)
        }
        add(downloadTask, true)
    }

    private fun submitUploadPhotoTask() {
        Logger.debug("ObroRioInferenceServerTask", "submitUploadPhotoTask:")
        val bytes = photoBytes ?: throw IllegalStateException("Required value was null.")
        val uploadTask = UploadPhotoTask(bytes)
        // The listener reads the result after the upload finishes and sends a null result to the
        // error path.
        uploadTask.onFinishSignal.add { _: Event2 ->
            val result = uploadTask.result
            if (result == null) {
                onUploadPhotoError()
                return@add
            }
            handleUploadPhotoResult(result)
        }
        add(uploadTask, true)
    }

    private fun submitWaitTask(interval: Long) {
        Logger.debug("ObroRioInferenceServerTask", "submitWaitTask: $interval (${interval / 1000} sec)")
        Analytics.timing("wait", interval)
        // Analytics gets the server's full estimate, but the delay is at most 60000 ms; an
        // estimate of 90000 ms waits 60 s, and one of 20000 ms waits 20 s.
        val t: Task2 = DelayTask(interval.coerceAtMost(60000L))
        t.onFinishSignal.add { _: Event2 ->
            onWaitTaskFinish()
        }
        waitTask = t
        add(t)
    }

    companion object {
        /**
         * The sky mask service: its upload address; a server task's mask and its "done" lie below
         * it. Beta builds ask the server that the debug options name, as the weather requests do.
         */
        val maskServiceUrl: String
            get() = ((if (BuildConfig.isBeta) DebugOptions.serverUrl else null)?.removeSuffix("/")
                ?: "https://ml.weather-app.example") + "/q_sky_mask"
    }

}
