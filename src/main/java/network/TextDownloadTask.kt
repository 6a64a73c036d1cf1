package network

import app.core.TimeUtils
import app.debug2.Localizer
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import java.io.IOException
import java.net.UnknownHostException

/**
 * Downloads the text at url on a worker; text is set once the download succeeds.
 */
class TextDownloadTask(val url: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
    var manual = false
    var text: String? = null
        private set
    private var parentName: String? = null
    private var parentConstructionStack: Exception? = null

    fun setParentName(name: String) {
        parentName = name
    }

    fun setParentConstructionStack(stack: Exception) {
        parentConstructionStack = stack
    }

    override fun doRun() {
        val request = Request.Builder().url(url).build()
        try {
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    errorFinish(RsError("loadError", Localizer.translate("Error"), "HTTP ${response.code}, url=$url"))
                    return
                }
                text = response.body?.string()
            }
        } catch (e: IOException) {
            // An unknown host keeps its exception's name as the error id: the weather updater
            // retries that one sooner (WeatherUpdater.findErrorSource).
            val id = if (e is UnknownHostException) UnknownHostException::class.java.name else "loadError"
            errorFinish(RsError(id, Localizer.translate("Error"), e.message))
        }
    }

    override fun toString(): String = "TextDownloadTask, url=$url, parent=$parentName"
}
