/*
 * Loads a JSON object from a disk file as a composite task. doInit wires the finish callback of a
 * lazily created text read task and adds that task as a child. Empty text, text that fails to
 * parse, or missing text when missing files are not allowed all go to handleError. On success the
 * finish signal and doWorkerJsonLoadFinish run first, then doWorkerJsonReady, and only then is
 * mpJson assigned.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.file.FileFactory

open class JsonDiskLoadTask(path: String) : rs.lib.mp.task.CompositeTask() {

    var mpJson: JsonObject? = null
        protected set
    private val textLoadTask by lazy { FileFactory.createReadTask(path) }
    val onWorkerJsonLoadFinish = rs.lib.mp.event.Signal<JsonObject?>()

    private fun handleError(e: rs.lib.mp.RsError) {
        // Listeners are told before the error finish; mpJson is passed as it stands, because a
        // failed parse never assigns it.
        workerJsonLoadFinish(mpJson)
        errorFinishThreadSafe(e)
    }

    private fun handleTextReady(s: String) {
        val format = Json { }

        // An empty file counts as an error, not as an empty object.
        if (s == "") {
            handleError(rs.lib.mp.RsError("error", app.debug2.Localizer.translate("Error")))
            return
        }

        var json: JsonObject
        try {
            json = format.parseToJsonElement(s).jsonObject
        }
        catch (e: Exception) {
            // The raw text is attached to the crash report before the parse exception is recorded.
            app.core.CrashReporter.setStringKey("text", s)
            app.core.CrashReporter.recordException(e)
            handleError(rs.lib.mp.RsError("error", app.debug2.Localizer.translate("Error"), e.message))
            return
        }
        workerJsonLoadFinish(json)
        doWorkerJsonReady(json)
        mpJson = json
    }

    protected open fun doWorkerJsonReady(json: JsonObject) {

    }

    private fun workerJsonLoadFinish(json: JsonObject?) {
        onWorkerJsonLoadFinish.dispatch(json)
        doWorkerJsonLoadFinish(json)
    }

    protected open fun doWorkerJsonLoadFinish(json: JsonObject?){

    }

    override fun toString(): String {
        return "JsonDiskLoad"
    }

    protected override fun doInit() {
        textLoadTask.onFinishCallback =  object : rs.lib.mp.task.Task2.TaskFinishCallback {
            // A missing file with isNoFileOk set finishes the listeners with null and raises no
            // error; otherwise null text becomes an error.
            override fun onFinish(value: rs.lib.mp.task.TaskEvent) =
                if (textLoadTask.isNoFileOk && textLoadTask.text == null) workerJsonLoadFinish(null)
                else textLoadTask.text?.let { handleTextReady(it) } ?: handleError(rs.lib.mp.RsError("error", app.debug2.Localizer.translate("Error")))
        }
        add(textLoadTask)
    }

    companion object {

        const val LOG_TAG: String = "JsonDiskLoadTask"
    }

    /**
     * Passes straight through to the read task, whose finish callback reads it.
     */
    var isNoFileOk: Boolean
        get() {
            return textLoadTask.isNoFileOk
        }
        set(noFileOk) {
            textLoadTask.isNoFileOk = noFileOk
        }
}
