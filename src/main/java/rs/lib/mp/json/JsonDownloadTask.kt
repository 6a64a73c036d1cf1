/*
 * Downloads text from a URL and parses it into JSON through child tasks of this composite task.
 * doInit, which checks that it runs on the background thread, calls load; load creates a text
 * download task and subscribes onDownloadFinish to it. doRetry repeats load and passes its flag as
 * the manual setting. After a successful download the text is optionally kept, and a JsonParseTask
 * parses it. That task rejects server-reported failures through checkError; on success its
 * doFinish stores the element in json and calls the doJsonComplete hook.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

open class JsonDownloadTask(
    val url: String,
    private val textResultNeeded: Boolean
) : rs.lib.mp.task.CompositeTask() {

    /**
     * Holds the latest download child, so onDownloadFinish can spot a finish coming from a
     * different task, for example after a retry.
     */
    protected var textDownloadTask: network.TextDownloadTask? = null
    var json: kotlinx.serialization.json.JsonElement? = null

    /**
     * Download result text value if "textResultNeeded" argument passed to the constructor was set to `true`.
     */
    var text: String? = null
        private set
    private var debugText: String? = null
    var manual: Boolean = false

    constructor(url: String) : this(url, false)

    init {
        name = "JsonDownloadTask, url=$url"
    }

    private fun load(isManual: Boolean) {
        app.core.Logger.info("JsonDownloadTask.load(), url=" + url + ", this=" + hashCode())
        val task = network.NetTaskFactory.createTextDownloadTask(url)
        task.manual = isManual
        task.setParentName("JsonDownloadTask.name=" + name)
        task.setParentConstructionStack(this.constructionStack)
        task.userCanRetryAfterError = this.userCanRetryAfterError
        task.onFinishSignal.addFunction(::onDownloadFinish)
        textDownloadTask = task
        add(task)
    }

    private fun onDownloadFinish(b: rs.lib.mp.event.Event2) {
        val task = (b as rs.lib.mp.task.TaskEvent).task as network.TextDownloadTask
        task.onFinishSignal.removeFunction(::onDownloadFinish)
        // A failed download adds no parse task.
        if (!task.isSuccess) return

        val task2 = textDownloadTask
        // A mismatch is only reported to the crash reporter; processing goes on with the text of
        // the task that finished.
        if (task != task2) {
            app.core.CrashReporter.setStringKey("url", url)
            app.core.Logger.info("JsonDownloadTask.onDownloadFinish(), task=${task.hashCode()}, textDownloadTask=${task2?.hashCode() ?: 0}")
            app.core.CrashReporter.recordException(IllegalStateException("textDownloadTask and task mismatch"))
        }
        // A successful download is expected to carry text; null throws IllegalStateException here.
        val s = checkNotNull(task.text)

        if (app.core.BuildConfig.DEBUG) {
            debugText = s;
        }

        if (textResultNeeded) text = s

        // Parsing runs as a further child; its doFinish hands the result back through host.
        add(JsonParseTask(this, s))
    }

    fun debugGetData(): String? {
        return debugText;
    }

    /**
     * On background thread
     */
    override fun doInit() {
        app.core.TimeUtils.getBackgroundThread().checkThread()
        load(this.manual)
    }

    protected override fun doRetry(retry: Boolean) {
        app.core.Logger.info("JsonDownloadTask.doRetry(), url=" + url)
        load(retry)
    }

    /**
     * Returns null when nothing has been parsed, and throws if json is not an array.
     */
    val jsonArray: kotlinx.serialization.json.JsonArray?
        get() = json?.jsonArray

    /**
     * Checks the type first, so arrays and primitives give null instead of throwing.
     */
    val jsonObject: kotlinx.serialization.json.JsonObject?
        get() = if (json is kotlinx.serialization.json.JsonObject) json?.jsonObject else null

    protected open fun doJsonComplete() { }

    /**
     * host is passed in explicitly even though the inner class can already reach the outer
     * instance.
     */
    inner class JsonParseTask(private val host: JsonDownloadTask, private val sourceText: String) :
        rs.lib.mp.task.CoroutineTask(app.core.TimeUtils.getGlobalScope()) {
        /**
         * Only SerializationException and IllegalStateException are turned into a loadError
         * finish; other exceptions are not caught here.
         */
        override fun doRun() {
            val json: kotlinx.serialization.json.JsonElement?
            try {
                json = JsonHelpers.parseJson(sourceText)
                // Stored before the checks, but doFinish copies it to host only when the task
                // succeeds.
                jsonResult = json
            }
            catch (e: kotlinx.serialization.SerializationException) {
                errorFinish(
                    rs.lib.mp.RsError("loadError", app.debug2.Localizer.translate("Error"), e.message)
                )
                return
            }
            catch (e: java.lang.IllegalStateException) {
                errorFinish(
                    rs.lib.mp.RsError("loadError", app.debug2.Localizer.translate("Error"), e.message)
                )
                return
            }

            if (json == null) {
                errorFinish(
                    rs.lib.mp.RsError("loadError", app.debug2.Localizer.translate("Error"), "json is null")
                )
                return
            }
            // Only objects are checked for server errors; arrays and primitives pass unchecked.
            if (json is kotlinx.serialization.json.JsonObject) {
                json as kotlinx.serialization.json.JsonObject?
                checkNotNull(json) { "json is null, url=$url" }
                val e = checkError(json!!)
                if (e != null) {
                    app.core.Logger.severe(this@JsonDownloadTask.name + ", server error: " + e)
                    errorFinish(e)
                    return
                }
            }
        }

        override fun doFinish(event: rs.lib.mp.task.TaskEvent) {
            super.doFinish(event)
            // A failed parse leaves host.json unchanged and skips doJsonComplete.
            if (!this.isSuccess) return

            host.json = jsonResult
            host.doJsonComplete()
        }

        private var jsonResult : kotlinx.serialization.json.JsonElement? = null
    }

    companion object {

        /**
         * Checks result first, then error. {"result":"failure"} gives an error whose details are
         * the whole JSON. {"error":{"$t":"quota"}} gives an error with details "quota". An error
         * value that is not an object, such as a string, yields null.
         */
        fun checkError(json: kotlinx.serialization.json.JsonObject): rs.lib.mp.RsError? {
            var result = JsonHelpers.getString(json, "result")
            if (result != null && result == "failure") {
                val e = rs.lib.mp.RsError(
                    "error",
                    app.debug2.Localizer.translate("Update error")
                )
                e.setDetails(JsonHelpers.toJsonString(json))
                return e
            }

            var error = JsonHelpers.getByPath(json, "error")
            if (error is kotlinx.serialization.json.JsonObject) {
                val msg = JsonHelpers.getString(error, "\$t")
                val e = rs.lib.mp.RsError(
                    "error",
                    app.debug2.Localizer.translate("Update error")
                )
                e.setDetails(msg)
                return e
            }
            return null
        }
    }
}
