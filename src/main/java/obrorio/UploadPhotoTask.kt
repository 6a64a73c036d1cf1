/*
 * Posts the photo bytes as a JPEG body to the mask service and turns the reply into a
 * TaskMaskData. An image reply becomes its maskBytes, and a JSON reply is parsed into a TaskStatus
 * stored as its task. An HTTP error, a missing body, unparsable JSON, any other content type or an
 * exception leaves result null. HTTP errors, JSON failures and exceptions each report an analytics
 * event.
 */
package obrorio

import analytics.Analytics
import app.core.Logger
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.ResultTask
import task.TaskMaskData
import task.TaskStatus

/**
 * Uploads the prepared photo to the sky-mask server. The answer is the mask itself (an image) or
 * the server task's status (JSON), as [DownloadMaskTask] reads them; result stays null on failure.
 */
internal class UploadPhotoTask(private val photoBytes: ByteArray) : ResultTask<TaskMaskData>() {

    /**
     * Set only by doRun on success, so it stays null until a mask or status has been read.
     */
    private var result: TaskMaskData? = null

    override fun getResult(): TaskMaskData? = result

    override fun doRun() {
        val request = Request.Builder()
            .url(ObroRioInferenceServerTask.maskServiceUrl)
            .post(photoBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        try {
            val response = HttpClientProvider.getClient().newCall(request).execute()
            if (!response.isSuccessful) {
                Analytics.event("uploadPhotoHttp")
                return
            }
            val body = response.body ?: return
            val bytes = body.bytes()
            // A missing content type becomes an empty string, which matches neither branch, so
            // result stays null.
            val contentType = body.contentType()?.toString() ?: ""
            if (contentType.contains("image")) {
                Analytics.response(response)
                val data = TaskMaskData()
                data.maskBytes = bytes
                result = data
            } else if (contentType.contains("json")) {
                // A null status from the parsed JSON is treated as a parse failure.
                val status = TaskStatus.fromJson(JsonHelpers.parseJson(String(bytes, Charsets.UTF_8)))
                if (status == null) {
                    Analytics.event("uploadPhotoJsonParse")
                    return
                }
                val data = TaskMaskData()
                data.task = status
                result = data
            }
        } catch (e: Exception) {
            // This catches exceptions from the call, the body read and the parsing, which leaves
            // result null.
            Analytics.event("uploadPhotoIO")
            Logger.logException(e)
        }
    }
}
