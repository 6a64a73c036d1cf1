/*
 * Downloads "<fileName>_<version>.zip" from a server directory and unpacks it into a local
 * "<fileName>_<version>" directory, reusing that directory when it already holds files. The work
 * runs inside a CachedFileLoadTask whose master task is the inner DownloadTask. Its
 * resolveFromCache picks targetDir. On a cache miss, onFileReady extracts the downloaded zip
 * there, checks the file count, deletes the zip and purges other versions. While it is built, the
 * composite adds ZipDownloadQueue's last task as a child before its own download, and it registers
 * with the queue on start. Subclasses hook onSuccess, which runs only if the download task
 * succeeded.
 */
package rs.lib.mp.file

import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

open class ZipDownloadTask(private val fileName: String, private val version: Int, serverDirUrl: String, localDirPath: String) : CompositeTask() {

    private val downloadTask: CachedFileLoadTask
    private inner class DownloadTask : FileTask() {
        /**
         * Set by resolveFromCache before extraction or getTargetDir read it.
         */
        lateinit var targetDir: LocalDirectory
        private fun purgeOldVersions() {
            val files = dir.listFiles() ?: return
            for (file in files) {
                val name = file.name
                Logger.info("file: " + file.name)
                // Only names starting with fileName are examined. The text after fileName and one
                // more character must parse as a version. With version 5, "land_3" is deleted,
                // "land_5" is kept, and a suffix that does not parse is reported and left alone.
                if (name.indexOf(fileName) != 0) continue
                val versionIndexString = name.substring(fileName.length + 1)
                val versionIndex: Int
                try {
                    versionIndex = Integer.parseInt(versionIndexString)
                } catch (e: NumberFormatException) {
                    val exception = IllegalStateException("Unexpected versionIndex, name="
                            + name + ", versionIndexString=" + versionIndexString)
                    CrashReporter.recordException(exception)
                    continue
                }
                if(version != versionIndex) {
                    Logger.info("old version file detected, name=" + name + ", purging...")
                    file.delete()
                }
            }
        }

        private fun finishWithError(event: String, message: String) {
            Logger.severe("SpriteTreeServerLoadTask.unzipFiles(), " + event + ", zipUrl=" + resultFile + ", " + message)
            // The downloaded zip and any partly filled target dir are removed, so a later
            // resolveFromCache does not see a broken cache.
            checkNotNull(resultFile).delete()
            // The directory is rebuilt from this.dir, not taken from the targetDir field, so a
            // target picked in the fallback location is not removed here.
            val targetDir = LocalDirectory(this.dir.absolutePath, fileName + "_" + version)
            if(targetDir.exists()) {
                targetDir.delete()
            }
            this.errorFinish(RsError("error", Localizer.translate("Landscape load error")))
        }

        private fun cleanOldVersions() {
            // clean old versions
            purgeOldVersions();
        }

        private fun extractFiles(zipFile: LocalDirectory) {
            var filesCount = 0
            var conflict = false

            // The callback runs for each entry before it is written. On a conflict it returns
            // null, and unzip then stops without an error. The conflict flag is what tells this
            // method that finishWithError already ran.
            val error = ZipExtractor.unzip(zipFile, this.targetDir, { fileName ->
                // check conflicts
                val conflictTestFile = LocalDirectory(this.targetDir.absolutePath, fileName);

                if (conflictTestFile.exists()) {
                    conflict = true
                    finishWithError("file already exists",
                        "outFileName=" + fileName);
                    null;
                } else {
                    ++filesCount;
                    fileName;
                }
            })

            if (conflict) {
                return
            }

            if(error != null) {
                finishWithError(checkNotNull(error.message), checkNotNull(error.details))
                return
            }

            val files = checkNotNull(this.targetDir.listFiles())
            // check the count of files in the target dir against the count of extracted files
            check(files.size == filesCount)

            // The zip is removed only after a complete extraction. The new directory survives the
            // purge because its suffix equals version.
            zipFile.delete()
            cleanOldVersions();
        }

        /**
         * The cache key is the "<fileName>_<version>" directory. targetDir is set first, so
         * onFileReady has a destination even on a cache miss.
         */
        override fun resolveFromCache(): Boolean {
            val dirName = fileName + "_" + version
            var dir = LocalDirectory(this.dir.absolutePath, dirName)
            targetDir = dir;
            // A directory that exists but is empty is reported and then treated as a miss, so the
            // code falls through to the fallback location.
            if(dir.exists()) {
                // folder exists, that is cool.
                val files = checkNotNull(dir.listFiles())
                val hasAtLeastOneFile = files.isNotEmpty()
                if (hasAtLeastOneFile) {
                    return true
                }
                CrashReporter.setStringKey("fileName", dirName)
                CrashReporter.recordException(IllegalStateException("empty dir"))
            }
            val lcRoot = fallbackFile
            if (lcRoot != null) {
                dir = LocalDirectory(lcRoot.absolutePath, dirName)
            } else {
                return false
            }
            // When the fallback has no copy either, targetDir stays the primary directory, and
            // onFileReady later creates and fills it.
            val result = dir.exists()
            if(result) {
                targetDir = dir;
            }
            return result;
        }

        override fun onFileReady() {
            val zipFile: LocalDirectory = checkNotNull(resultFile)
            Logger.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipFile")
            // mkdirs is needed because unzip writes entries straight into targetDir.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            extractFiles(zipFile)
        }
    }

    init {
        this.name = "ZipDownloadTask()";

        var v = ZipDownloadQueue.getLastTask()
        if(v != null) {
            this.add(v, false, "successive");
        }

        val zipFileName: String = fileName + "_" + version + ".zip"
        val appStorage = AppStorage;
        val downloadTask = CachedFileLoadTask(
            serverDirUrl + "/" + zipFileName,
            LocalDirectory(appStorage.filesDir, localDirPath),
            { this.DownloadTask() },
        )
        this.downloadTask = downloadTask

        // externalCacheDir may be null, so the extra load dir is set only when storage provides
        // one.
        val extraDirPath: String? = appStorage.externalCacheDir
        if(extraDirPath != null) {
            downloadTask.extraLoadDir = LocalDirectory(extraDirPath, localDirPath);
        }

        // onSuccess runs only for a successful download; a failed one finishes without it.
        downloadTask.runWhenFinished {
            if (downloadTask.isSuccess()) {
                onSuccess();
            }
        }

        this.add(downloadTask)
    }

    override fun doStart() {
        // The task registers with ZipDownloadQueue before the composite starts its children.
        ZipDownloadQueue.onTaskStart(this)
        super.doStart();
    }

    protected open fun onSuccess() {}

    fun getTargetDir(): LocalDirectory? {
        val masterTask: FileTask? = downloadTask.masterTask
        // The cast fails if the master task is not a DownloadTask. Reading targetDir before
        // resolveFromCache has run throws UninitializedPropertyAccessException.
        return (masterTask as DownloadTask).targetDir
    }
}
