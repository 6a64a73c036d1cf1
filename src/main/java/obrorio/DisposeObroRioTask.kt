package obrorio

import app.core.Logger
import app.core.TimeUtils
import network.HttpClientProvider
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.mp.task.CoroutineTask
import task.TaskParams

/**
 * Cleanup after finished processing
 */
class DisposeObroRioTask(private val taskParams: TaskParams) : CoroutineTask(TimeUtils.getGlobalScope()) {
    /**
     * Tells the server the result for this task id and file id is no longer needed by posting an
     * empty body to the done path.
     */
    override fun doRun() {
        Logger.log("DisposeObroRioInferenceResultsTask", "doRun")
        val taskId = "/" + taskParams.taskId
        val fileId = "/" + taskParams.fileId
        val request = Request.Builder()
            .url(ObroRioInferenceServerTask.maskServiceUrl + taskId + fileId + "/done")
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        // Failures are logged only; the task still finishes normally, so cleanup never blocks the
        // caller.
        try {
            val ok = HttpClientProvider.getClient().newCall(request).execute().isSuccessful
            Logger.log("DisposeObroRioInferenceResultsTask", "doRun: ok=$ok")
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }
}
