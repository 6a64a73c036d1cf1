/*
 * Deletes the locally cached files of one landscape on a coroutine: the given id is reduced to its
 * short form, mapped to a cache directory and removed recursively.
 */
package yo.lib.mp.gl.landscape.core

import app.core.CrashReporter
import app.core.TimeUtils
import rs.lib.mp.file.DirectoryRemover
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
    override fun doRun() {
        val id = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(id)
        val dir = LocalDirectory(path)
        val result = DirectoryRemover.deleteRecursively(dir)
        // A failed delete is only reported, with the directory path attached, so the task still
        // ends normally.
        if (!result) {
            CrashReporter.setStringKey("downloadDir", dir.absolutePath)
            CrashReporter.recordException(IllegalStateException("landscape delete failed"))
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Nothing to do for now
    }
}
