/*
 * Loads the options JSON from disk as a composite task and, when it finishes, marks the options
 * loaded and enables modifications. doInit picks the file to read and adds one JsonDiskLoadTask.
 * When that task delivers the parsed JSON, it is read into YoModel.options and subclasses get the
 * doAfterOptionsRead hook. doFinish runs even when loading fails, so the options still become
 * usable and the failure is only reported.
 */
package yo.lib.mp.model.options

import app.core.CrashReporter

import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.EventListener
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.YoModel

/**
 * Loads options from JSON file
 */
open class OptionsLoadTask(val options: Options): CompositeTask() {
    lateinit var jsonLoadTask: JsonDiskLoadTask
    /**
     * Registered with addOnceListener, so the parsed JSON, possibly null when no file exists, is
     * read into the options tree at most once.
     */
    private val workerJsonLoadFinish = object : EventListener<JsonObject?> {
        override fun onEvent(json: JsonObject?) {
            YoModel.options.readJson(json)
            doAfterOptionsRead()
        }
    }

    open protected fun doAfterOptionsRead() {

    }

    override fun doInit() {
        val jsonTask = JsonDiskLoadTask(choosePath(options))
        jsonTask.isNoFileOk = true
        jsonTask.onWorkerJsonLoadFinish.addOnceListener(workerJsonLoadFinish)
        this.jsonLoadTask = jsonTask
        add(jsonLoadTask)
    }

    override fun doFinish(event: TaskEvent) {
        // isLoaded must be set before apply, because the validation that apply triggers checks it.
        // Modifications are enabled only after that save is queued.
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        // A failed load still leaves the options loaded and writable, with values from whatever
        // readJson received, and the error goes only to the crash reporter.
        if (!isSuccess()) {
            CrashReporter.setStringKey("error", getError().toString())
            CrashReporter.recordException(IllegalStateException("Options read, error"))
        }
    }

    /**
     * jsonLoadTask is lateinit, so this throws if called before doInit has run.
     */
    fun getJson(): JsonObject? {
        return this.jsonLoadTask.mpJson
    }

    companion object {
        /**
         * The test file wins whenever LOAD_TEST_FILE is set. Otherwise the primary path is used if
         * it exists, then path + ".oldFile" if that exists. With neither present, the missing
         * primary path is returned and isNoFileOk lets the load finish without a file.
         */
        private fun choosePath(options: Options): String {
            var result: String
            if (Options.LOAD_TEST_FILE) {
                result = "test_options.js"
                return result
            }
            result = options.path
            val f = LocalDirectory(options.path)
            if (f.exists()) {
                return result
            }
            val oldFile = LocalDirectory(options.path + ".oldFile")
            return (if(oldFile.exists()) oldFile else f).absolutePath
        }
    }
}
