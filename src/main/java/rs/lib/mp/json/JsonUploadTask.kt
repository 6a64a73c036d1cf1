/*
 * Uploads a JSON element to a URL and parses the response, chaining child tasks of this composite.
 * doInit checks that it runs on the background thread. If json is null it uploads an empty body
 * directly; otherwise JsonSerializeTask runs first, and its successful finish stores uploadText
 * and calls load. The upload task's successful finish passes the response to handleUploadResponse.
 * That method parses it with JsonResponseParseTask and stores the element in result unless
 * checkError reports a server failure.
 */
package rs.lib.mp.json

import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import network.NetTaskFactory
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ValueTask

class JsonUploadTask(
    private val url: String,
    val json: JsonElement? = null
) : CompositeTask() {

    private var uploadText: String? = null
    var result: JsonElement? = null
    var manual: Boolean = false
        private set

    init {
        name = "JsonUploadTask, url=$url"
    }

    private fun handleUploadResponse(response: String?) {
        if (BuildConfig.DEBUG_LOG) {
            Logger.info("$name , handleUploadResponse: response = $response")
        }
        // A null response ends the chain without parsing and leaves result null.
        response ?: return

        val task = JsonResponseParseTask(response)

        // The handler also runs after a failed parse; value is then still null, so result becomes
        // null.
        task.onFinishSignal.addFunctionOnce {

            if (task.value is JsonObject) {
                val json = task.value as JsonObject
                val e = JsonDownloadTask.checkError(json)

                if (e != null) {
                    errorFinish(e)
                    return@addFunctionOnce
                }
            }

            // Any non-object element, such as an array, is stored without the server error check.
            result = task.value
        }

        add(task)
    }

    private fun serializeJson() {

        val task = JsonSerializeTask()

        task.onFinishSignal.addFunctionOnce {
            // A serialization error stops the chain, so no upload task is created.
            if (task.error == null)  {
                uploadText = task.value
                load(manual)
            }
        }

        add(task)
    }

    class JsonResponseParseTask(private val text: String) : ValueTask<JsonElement?>() {

        override var value: JsonElement? = null

        override fun doRun() {

            try {
                val json = JsonHelpers.parseJson(text)
                value = json
            }
            catch (e: Exception) {
                errorFinish(RsError("loadError", Localizer.translate("Error"), e.message))
                return
            }
        }
    }

    inner class JsonSerializeTask: ValueTask<String>() {

        override fun doRun() {

            Logger.info("$name, serializing json")

            try {
                val text = JsonHelpers.toJsonString(json)
                value = text
            }
            catch (e : Exception) {
                errorFinish(RsError("loadError", Localizer.translate("Error"), e.message))
                return
            }
        }

        override var value: String = ""
    }

    private fun load(isManual: Boolean) {

        Logger.info("$name, load: manual=$isManual")

        // uploadText must be set before load runs, either by doInit or by the serialize task's
        // finish handler.
        val text = checkNotNull(uploadText)

        val task = NetTaskFactory.createUploadTextTask(url, text)

        task.manual = isManual
        task.setParentName("JsonUploadTask.name=" + this.name)
        task.setParentConstructionStack(this.constructionStack)
        task.userCanRetryAfterError = this.userCanRetryAfterError
        // A failed upload does not call handleUploadResponse, so result stays null.
        task.onFinishSignal.addFunction {
            if (task.isSuccess) {
                handleUploadResponse(task.getResponseText())
            }
        }
        this.add(task)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Logger.info("$name , doFinish: success=${this.isSuccess}")
    }

    /**
     * On background thread
     */
    override fun doInit() {

        TimeUtils.getBackgroundThread().checkThread()

        if (json == null) {
            // A null json uploads an empty string instead of serializing anything.
            this.uploadText = ""
            load(manual)
            return
        }

        serializeJson()
    }
}
