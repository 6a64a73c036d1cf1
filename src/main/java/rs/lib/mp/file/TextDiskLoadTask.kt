/*
 * Reads a whole text source on a coroutine ReadTask, hands the text to finishWithText, then
 * mirrors the ReadTask's end onto this task. The constructor sets exactly one of file or
 * assetsPath from the path's prefix. doStart picks the ReadTask source from whichever is set, and
 * cancel is forwarded to the ReadTask.
 */
package rs.lib.mp.file

import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.IOException

/**
 * Task loads text from a file path, a "cache://" path inside the app cache directory
 * or an "assets://" path.
 */
open class TextDiskLoadTask(path: String) : TextLoadTask() {

    private lateinit var loadTask: ReadTask

    private var file: File? = null

    private var assetsPath: String? = null

    init {
        if (path.startsWith("cache://")) {
            val relPath = path.removePrefix("cache://")
            val context = AppHolder.context
            this.file = File(context.cacheDir.toString() + "/" + relPath)

        } else if (path.startsWith("assets://")) {
            this.assetsPath = path.removePrefix("assets://")
        } else {
            this.file = File(path)
        }
    }

    override fun doCancel() {
        loadTask.cancel()
    }

    override fun doStart() {
        val file = this.file
        if (file != null) {
            // When a missing file is allowed, the task finishes at once without creating a
            // ReadTask.
            if (this.isNoFileOk() && !file.exists()) {
                this.done()
                return
            }
            this.loadTask = ReadTask(file)
        } else {
            this.loadTask = ReadTask(assetsPath)
        }
        this.loadTask.start()
    }

    /**
     * Called from doRun with the full decoded text; subclasses override it to handle the text
     * rather than only storing it through setText.
     */
    protected open fun finishWithText(text: String) {
        setText(text)
    }

    private inner class ReadTask : CoroutineTask {

        // Both constructors store the source on the outer task
        constructor(file: File) : super(TimeUtils.getGlobalScope()) {
            this@TextDiskLoadTask.file = file
        }

        constructor(path: String?) : super(TimeUtils.getGlobalScope()) {
            this@TextDiskLoadTask.assetsPath = path
        }

        /**
         * A cancelled read leaves the outer task alone; otherwise the read's own error decides
         * between done and errorFinish on the outer task.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isCancelled) {
                return
            }
            val error = this.error
            if (error == null) {
                this@TextDiskLoadTask.done()
            } else {
                this@TextDiskLoadTask.errorFinish(error)
            }
        }

        override fun doRun() {
            var loadError: IOException? = null
            try {
                // assetsPath is checked first; the constructor leaves it null for file and cache
                // paths.
                if (assetsPath != null) {
                    Logger.log("TextDiskLoadTask", "run: $assetsPath")
                    val context = AppHolder.context
                    val inputStream = context.assets.open(assetsPath!!)
                    // The whole stream is read into the buffer until end of stream.
                    val buffer = inputStream.readBytes()
                    finishWithText(String(buffer, Charsets.UTF_8))
                    // The text has already been passed on when close runs, so a failing close
                    // still ends the read with an error below.
                    try {
                        inputStream.close()
                    } catch (error: IOException) {
                        loadError = error
                        CrashReporter.recordException(error)
                    }

                } else if (file != null) {
                    val file = file!!
                    Logger.log("TextDiskLoadTask", "run: ${file.absolutePath}")
                    // A missing file finishes successfully when allowed and otherwise fails with a
                    // translated generic error.
                    if (!file.exists()) {
                        if (this@TextDiskLoadTask.isNoFileOk()) {
                            done()
                            return
                        }
                        errorFinish(RsError("error", Localizer.translate("Error"), null))
                        return
                    }
                    val raw = Streams.readText(file)
                    // A null result from Streams.readText is treated as a read failure.
                    if (raw == null) {
                        errorFinish(RsError("error", Localizer.translate("Error")))
                        return
                    }
                    finishWithText(raw)
                }
            } catch (error: IOException) {
                loadError = error
                Logger.severe("Failed loading json, path: $assetsPath, e...\n$error".trimIndent())
            }
            // An IOException from reading or closing ends in one errorFinish whose detail is the
            // exception message.
            if (loadError != null) {
                errorFinish(RsError("error", Localizer.translate("Error"), loadError.message))
            }
        }
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=${assetsPath}"
    }

    companion object
}
