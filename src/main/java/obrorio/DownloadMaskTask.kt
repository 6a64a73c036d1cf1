/*
 * Fetches the server's reply for one task id and file id with a GET below the mask service address
 * and turns it into a TaskMaskData. An image reply becomes mask bytes, and a JSON reply is parsed
 * into a TaskStatus that the caller treats as still pending. An HTTP failure, an exception, or a
 * body that gives no result leaves the result null, and each such case sends its own analytics
 * event.
 */
package obrorio

import analytics.Analytics
import app.core.Logger
import network.HttpClientProvider
import okhttp3.Request
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.ResultTask
import task.TaskMaskData
import task.TaskStatus
import task.TaskParams

internal class DownloadMaskTask(private val taskParams: TaskParams) : ResultTask<TaskMaskData>() {

    /**
     * Stays null unless a usable reply arrived; the caller reads it through getResult once the
     * task has finished.
     */
    private var result: TaskMaskData? = null

    override fun getResult(): TaskMaskData? = result

    override fun doRun() {
        val taskId = "/" + taskParams.taskId
        val fileId = "/" + taskParams.fileId
        val request = Request.Builder()
            .url(ObroRioInferenceServerTask.maskServiceUrl + taskId + fileId)
            .get()
            .build()
        try {
            val response = HttpClientProvider.getClient().newCall(request).execute()
            if (!response.isSuccessful) {
                Analytics.event("downloadMaskHttp")
                return
            }
            val stream = response.body?.byteStream()
            val bytes = if (stream != null) stream.readBytes() else null
            val contentType = response.body?.contentType()?.toString() ?: ""
            if (bytes != null) {
                // The content type is matched by substring, so image/png lands here and
                // application/json in the next branch; a type containing neither word leaves the
                // result null.
                if (contentType.contains("image")) {
                    Analytics.response(response)
                    val data = TaskMaskData()
                    data.maskBytes = bytes
                    result = data
                } else if (contentType.contains("json")) {
                    val jo = JsonHelpers.parseJson(String(bytes, Charsets.UTF_8))
                    val status = TaskStatus.fromJson(jo)
                    if (status == null) {
                        Analytics.event("downloadMaskJsonParse")
                        return
                    }
                    val data = TaskMaskData()
                    data.task = status
                    result = data
                }
            }
        } catch (e: Exception) {
            Analytics.event("downloadMaskIO")
            Logger.logException(e)
            return
        }
        // With no result at this point, the body was missing or its type was neither image nor
        // JSON; the HTTP, parse and IO failures returned earlier with their own events.
        if (result == null) {
            Analytics.event("downloadMask")
        }
    }

}
