/*
 * Moves appdata files whose recorded expiration has passed, or that have no record at all, from
 * the app's internal appdata folder to the external cache's appdata folder. doStart loads the file
 * records. onFileEntitiesReady walks the folder on disk, matches each file to a record by path
 * prefix, and hands all selected paths to one MoveFilesTask. The task ends through done() when
 * nothing needs purging, when a copy fails, or after a finished move.
 */
package yo.lib.mp.model.appdata

import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import fileops.MoveFilesTask
import rs.lib.mp.file.AppStorage
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.data.store.FileEntity
import app.core.TimeUtils
import yo.lib.mp.model.options.GeneralOptions
import java.io.File
import java.util.Arrays

class PurgeAppdataFilesTask : Task2() {
    /**
     * When true, every matched record is treated as expired regardless of its stored time.
     */
    var debugPurgeAll: Boolean = false
    private var expiredEntities: ArrayList<FileEntity>? = null
    private val onMoveFiles: TaskFinishCallback = object : TaskFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val moveTask = e.task as MoveFilesTask
            val okCopyFiles = moveTask.isOkCopyFiles
            // On a failed copy, the copied list is attached to a non-fatal report and the task
            // ends without calling cleanExpiredEntities.
            if (!okCopyFiles) {
                CrashReporter.setStringKey("copiedFiles", Arrays.toString(moveTask.copiedFiles))
                CrashReporter.recordException(java.lang.Exception("Failed to copy files"))
                done()
                return
            }
            Logger.info("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=${okCopyFiles}, ok=${moveTask.isSuccess}
    srcDir=${moveTask.srcDir}
    dstDir=${moveTask.dstDir}
    paths=${moveTask.copiedFiles.joinToString("\n")}
    """.trimIndent())
            cleanExpiredEntities()
            done()
        }
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }

    private fun cleanExpiredEntities() {
        val now = TimeUtils.nowGmt()
        val expired = expiredEntities ?: return
        val iterator = expired.iterator()
        while (iterator.hasNext()) {
            val entity = iterator.next()
            // Works only on the in-memory list; no database rows change here.
            if (now > TimeUtils.parseTime(entity.expirationGmt)) iterator.remove()
        }
    }

    private fun deepCollectFiles(dir: File, files: ArrayList<File>) {
        // The filter always returns false, so the array listFiles returns is ignored and files are
        // gathered through the callback's side effect. Subdirectories are recursed into but never
        // added themselves, and a missing directory yields nothing.
        dir.listFiles { parent: File?, name: String? ->
            if (name == null) return@listFiles false
            val file = File(parent, name)
            if (file.isDirectory) {
                deepCollectFiles(file, files)
                return@listFiles false
            }
            files.add(file)
            false
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : TaskFinishCallback {
            override fun onFinish(e: TaskEvent) {
                val entities = task.entities
                onFileEntitiesReady(entities)
            }
        }
        task.start()
    }


    internal fun onFileEntitiesReady(entities: List<FileEntity>) {
        val context = AppHolder.context
        val now = TimeUtils.nowGmt()
        val appdataDir = File(context.filesDir, "appdata")
        val purgedFiles = ArrayList<File>()
        // collect all files in the appdata directory
        deepCollectFiles(appdataDir, purgedFiles)
        // collect all files to purge
        val toPurge = ArrayList<String>()
        Logger.info("Purging AppData files...")
        val parentPath = appdataDir.path
        for (f in purgedFiles) {
            val path1 = f.path
            // Every collected file must lie under the appdata folder. Otherwise both paths are
            // attached to the crash report and the task throws.
            if (!path1.startsWith(parentPath)) {
                CrashReporter.setStringKey("path", path1)
                CrashReporter.setStringKey("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // Drops the folder path and its separator, so <files>/appdata/a/b.jpg becomes a/b.jpg.
            val relativePath = f.path.substring(appdataDir.path.length + 1)
            val expiredList = ArrayList<FileEntity>()
            var entityFound = false
            for (entity in entities) {
                val entityPath = entity.relativePath
                // A record matches when either path is a prefix of the other. Only the first
                // matching record is used, because of the break below.
                if (!relativePath.startsWith(entityPath) && !entityPath.startsWith(relativePath)) continue
                val expirationGmt = TimeUtils.parseTime(entity.expirationGmt)
                val expired = now > expirationGmt || debugPurgeAll
                if (relativePath.startsWith(entityPath)) {
                    if (expired) {
                        expiredList.add(entity)
                        Logger.info("$relativePath expired")
                        // A file inside a recorded folder queues the folder once. For example, an
                        // expired record a with file a/b.jpg queues a, which moves the whole
                        // folder. Any other prefix match queues the file itself.
                        if (relativePath.startsWith(entityPath + "/")) {
                            if (!toPurge.contains(entityPath)) toPurge.add(entityPath)
                        } else {
                            toPurge.add(relativePath)
                        }
                    } else {
                        // 8.64E7 is the number of milliseconds in a day, so 1.728E8 ms left logs
                        // 2.0 days.
                        Logger.info("$relativePath expires in ${(expirationGmt - now) / 8.64E7f} days")
                    }
                }
                // Also reached when only the record path extends the file path. Such a file counts
                // as found but is neither checked for expiry nor queued.
                entityFound = true
                break
            }
            expiredEntities = expiredList
            // Files with no matching record are reported as a non-fatal exception and queued
            // anyway.
            if (!entityFound && !toPurge.contains(relativePath)) {
                CrashReporter.setStringKey("relativePath", relativePath)
                CrashReporter.setIntKey("installVersionCode", GeneralOptions.installVersionCode)
                CrashReporter.recordException(java.lang.Exception("file entity not found"))
                Logger.info("$relativePath file missing in records")
                toPurge.add(relativePath)
            }
        }
        if (toPurge.size == 0) {
            Logger.info("No files to purge. Done.")
            done()
            return
        }
        val srcDir = File(context.filesDir, "appdata")
        val dstDir = File(AppStorage.externalCacheDir, "appdata")
        val relativePaths = toPurge.toTypedArray()
        // All queued relative paths go to a single MoveFilesTask, whose finish is handled by
        // onMoveFiles.
        val moveTask = MoveFilesTask(srcDir, dstDir, relativePaths)
        moveTask.onFinishCallback = onMoveFiles
        moveTask.start()
    }

}
