package fileops

import app.core.TimeUtils
import rs.lib.mp.task.CoroutineTask
import java.io.File

/**
 * Moves files and folders, given by their paths relative to srcDir, to the same paths below
 * dstDir, off the calling thread. Each one is copied first and deleted from srcDir only once every
 * copy succeeded; copiedFiles lists the paths copied.
 */
class MoveFilesTask(val srcDir: File, val dstDir: File, private val relativePaths: Array<String>) :
    CoroutineTask(TimeUtils.getGlobalScope()) {

    var copiedFiles: Array<String> = arrayOf()
        private set

    var isOkCopyFiles = false
        private set

    override fun doRun() {
        val copied = ArrayList<String>()
        for (path in relativePaths) {
            val source = File(srcDir, path)
            if (!source.exists()) continue
            if (!source.copyRecursively(File(dstDir, path), overwrite = true)) break
            copied.add(path)
        }
        copiedFiles = copied.toTypedArray()
        isOkCopyFiles = copied.size == relativePaths.count { File(srcDir, it).exists() }
        if (isOkCopyFiles) {
            copied.forEach { File(srcDir, it).deleteRecursively() }
        }
    }
}
