/*
 * Saves text to a path by first writing it to a sibling ".newFile", moving any existing file to
 * ".oldFile" as a backup, renaming the new file into place and then deleting the backup. The work
 * runs in a WriteTask built in the constructor. start and cancel are forwarded to it, and its
 * result is copied onto this task.
 */
package rs.lib.mp.file

import app.core.Logger
import app.core.TimeUtils
import app.debug2.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TextSaveTask(path: String, text: String) : FileContentTask(path, text) {

    private val writeTask: WriteTask

    init {
        this.writeTask = WriteTask(path, text)
    }

    override fun doCancel() {
        this.writeTask.cancel()
    }

    override fun doStart() {
        this.writeTask.start()
    }

    private inner class WriteTask(private val path: String, private val text: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
        override fun doFinish(e: TaskEvent) {
            if (isCancelled) {
                return
            }
            val error = this.error
            if (error == null) {
                this@TextSaveTask.done()
            } else {
                this@TextSaveTask.errorFinish(error)
            }

        }

        override fun doRun() {
            var stream: FileOutputStream? = null
            try {
                // Example: for path "notes.json" the steps touch "notes.json.newFile",
                // "notes.json.oldFile" and finally "notes.json".
                var newFile = java.io.File("${this.path}.newFile")
                try {
                    if (newFile.exists()) {
                        newFile.delete()
                    }
                    stream = FileOutputStream(newFile)
                    stream.write(this@WriteTask.text.toByteArray(Charsets.UTF_8))
                    stream.flush()
                    stream.close()
                } catch (error: IOException) {
                    try {
                        stream?.close()
                    } catch (err: IOException) {
                    }
                    val localError = RsError("error", Localizer.translate("Error"), error.message)
                    Logger.severe("Failed saving dom, path: ${this.path}, e...\n$error")
                    errorFinish(localError)
                    return
                }

                // Keep the previous file as a backup until the new one is in place
                var file = java.io.File("${this.path}")
                var oldFile: File? = null
                if (file.exists()) {
                    oldFile = java.io.File("${this.path}.oldFile")
                    // A leftover backup is deleted first; if it cannot be deleted, the save stops
                    // before the current file is moved.
                    if (oldFile.exists() && !oldFile.delete()) {
                        errorFinish(RsError("error", "Problem removing old backup file ${oldFile.absolutePath}"))
                        return
                    }
                    if (!file.renameTo(oldFile)) {
                        errorFinish(RsError("error", "Problem creating backup file ${oldFile.absolutePath}"))
                        return
                    }
                }

                file = java.io.File("${this.path}")
                if (!newFile.renameTo(file)) {
                    // If the new file cannot be moved in, the backup is renamed back; only when
                    // that restore also fails is a RuntimeException thrown, since no file is then
                    // left at path.
                    if (oldFile == null || oldFile.renameTo(file)) {
                        errorFinish(RsError("error", "Problem renaming new file ${newFile.absolutePath}"))
                        return
                    }
                    throw RuntimeException("Problem restoring from old file ${oldFile.absolutePath}")
                }

                oldFile?.delete()

            } finally {
                // Closing again covers an exception thrown between opening the stream and the
                // close above; close on an already closed FileOutputStream has no effect.
                if (stream != null) try {
                    stream.close()
                } catch (error: IOException) {
                }
            }
        }
    }
}
