/*
 * Posts text as a JSON body to url through the shared client when the task runs, and keeps the
 * body of the response for getResponseText(). A response outside 2xx or an IOException ends the
 * task with a loadError error and leaves responseText null. A success with no body also leaves it
 * null.
 */
package network

import app.core.TimeUtils
import app.debug2.Localizer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import java.io.IOException

/**
 * Posts text as JSON to url on a worker; the response text is kept once the post succeeds.
 */
class UploadTextTask(val url: String, private val text: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
    var manual = false
    private var responseText: String? = null
    private var parentName: String? = null
    private var parentConstructionStack: Exception? = null

    fun getResponseText(): String? = responseText

    fun setParentName(name: String) {
        parentName = name
    }

    fun setParentConstructionStack(stack: Exception) {
        parentConstructionStack = stack
    }

    override fun doRun() {
        // The text goes out encoded as UTF-8.
        val body = text.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(url).post(body).build()
        try {
            // use closes the response on every path, including the early return after errorFinish.
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    errorFinish(RsError("loadError", Localizer.translate("Error"), "HTTP ${response.code}, url=$url"))
                    return
                }
                responseText = response.body?.string()
            }
        } catch (e: IOException) {
            errorFinish(RsError("loadError", Localizer.translate("Error"), e.message))
        }
    }

    override fun toString(): String = "UploadTextTask, url=$url, parent=$parentName"
}
