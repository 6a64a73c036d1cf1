/*
 * Downloads a zipped sprite tree and unpacks it into a .bin and a .png named after cacheKey. The
 * group holds one CachedFileLoadTask whose file work is done by ServerLoadTask. That task reports
 * a cache hit when both unpacked files already exist. Once the zip arrives, it extracts and checks
 * the entries, deletes the zip, and purges .bin and .png files of other keys. Any extraction
 * problem removes the zip and any partial files and ends the task with a localized error.
 */
package rs.lib.mp.pixi

import app.debug2.Localizer
import app.core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FileTask
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.LocalFileFilter
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.ZipExtractor
import rs.lib.mp.task.TaskGroup

class ZipLoadTask(val fileName: String, private val version: Int, url: String, localDir: LocalDirectory): TaskGroup() {

    /**
     * Computed once, on first read, from the URL passed to the constructor.
     */
    val query: String? by lazy(UrlQueryExtractor(url))

    /**
     * For example, fileName "tree", version 3 and a URL ending in "?s=2" give "tree_3_s=2";
     * without a query the key is "tree_3".
     */
    val cacheKey: String by lazy { (fileName + "_" + version) + (query?.let { "_" + it } ?: "") }
    val downloadClient: CachedFileLoadTask

    init {
        // The factory lambda lets the download task create the ServerLoadTask that resolves the
        // cache and unpacks the result.
        downloadClient = CachedFileLoadTask(url, localDir) { createServerLoadTask() }
        downloadClient.name = "SpriteTreeFileDownloadClientTask()"
        add(downloadClient)
    }

    private fun createServerLoadTask(): FileTask {
        return ServerLoadTask()
    }

    private inner class ServerLoadTask: FileTask() {
        override fun resolveFromCache(): Boolean {
            val binFileName = "" + cacheKey + ".bin"
            val pngFileName = "" + cacheKey + ".png"

            var binFile = LocalDirectory(dir.absolutePath, binFileName)
            var pngFile = LocalDirectory(dir.absolutePath, pngFileName)

            // Both files must exist in the same directory; the fallback directory is checked only
            // when the main one lacks either file.
            if (binFile.exists() && pngFile.exists()) return true

            // основных файлов нет, пробуем запасной каталог
            val fallback = fallbackFile
            if (fallback != null) {
                binFile = LocalDirectory(fallback.absolutePath, binFileName)
                pngFile = LocalDirectory(fallback.absolutePath, pngFileName)
            }

            return binFile.exists() && pngFile.exists()
        }

        override fun onFileReady() {

            onFilesReady(this.resultFile)
        }

        private fun onFilesReady(zipFile: LocalDirectory?) {
            checkNotNull(zipFile)
            var binFound = false
            var pngFound = false
            var fileCount = 0
            var failed = false

            val zipExtractor = ZipExtractor
            val dir = this.dir
            val fileName = this@ZipLoadTask.cacheKey

            // Marks the run failed and cleans up immediately, so the steps after unzip are
            // skipped.
            fun error(msg: String, msg2: String) {
                failed = true
                unzipFiles(msg, msg2)
            }

            // The callback maps each entry name to its output name, or returns null to skip it.
            // Each entry is renamed to cacheKey plus its extension, so a.png and b.bin become
            // tree_3.png and tree_3.bin. A second .png or .bin, or any third entry, fails the run.
            val error = zipExtractor.unzip(zipFile, dir) {
                val pos = it.lastIndexOf(".")
                if (pos == -1) {
                    error("File extension not found", "inFileName=" + it)
                    return@unzip null
                }
                val ext = it.substring(pos + 1)
                if ("png" == ext) {
                    if (pngFound) {
                        error("png already seen", "")
                        return@unzip null
                    }
                    pngFound = true
                }
                if ("bin" == ext) {
                    if (binFound) {
                        error("bin already seen", "")
                        return@unzip null
                    }
                    binFound = true
                }

                val outFileName = fileName + "." + ext

                fileCount++
                if (fileCount > 2) {
                    error("too many files", "outFileName=$outFileName")
                    return@unzip null
                }

                outFileName
            }

            // unzipFiles has already finished the task with an error.
            if (failed) return
            if (error != null) {
                error(checkNotNull(error.message), checkNotNull(error.details))
                return
            }
            if (fileCount == 0) {
                error("No files found", "")
                return
            }

            // The count check alone lets through, for example, one .png plus one .txt, so both
            // expected files are verified here. A missing file throws instead of finishing with an
            // error.
            val binFile = LocalDirectory(dir.absolutePath, cacheKey + ".bin")
            if (!binFile.exists()) throw IllegalStateException("onFilesReady(), binFile missing, file=$binFile")

            val pngFile = LocalDirectory(dir.absolutePath, cacheKey + ".png")
            if (!pngFile.exists()) throw IllegalStateException("onFilesReady(), pngFile missing, file=$pngFile")

            // The zip is removed only after both unpacked files are confirmed.
            zipFile.delete()
            this.prepareFiles()
        }

        /**
         * Removes the zip and any unpacked .bin and .png for cacheKey, then finishes with an
         * error. An exception during cleanup is reported with its own error message ending in "
         * 2".
         */
        private fun unzipFiles(error: String, errorDetails: String) {
            Logger.severe("SpriteTreeServerLoadTask.unzipFiles(), " + error + ", zipUrl=" + resultFile + ", " + errorDetails)
            try {
                Logger.info("b, resultFile=${resultFile}")
                val zipFile = checkNotNull(this.resultFile)

                Logger.info("c")
                zipFile.delete()

                Logger.info("d")
                val binFile = LocalDirectory(dir.absolutePath, cacheKey + ".bin")

                Logger.info("e")
                if (binFile.exists()) {
                    Logger.info("f")
                    binFile.delete()
                    Logger.info("g")
                }

                val pngFile = LocalDirectory(dir.absolutePath, cacheKey + ".png")
                if (pngFile.exists()) pngFile.delete()

                Logger.info("h")

            } catch (e: Exception) {
                errorFinish(RsError("error", Localizer.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }
            Logger.info("i")

            errorFinish(RsError("error", Localizer.translate("Landscape load error")))
        }

        private fun prepareFiles() {
            purgeOldFiles()
            doNothing()
        }

        private fun doNothing() {
        }

        /**
         * Deletes .bin and .png files in dir that start with fileName but whose
         * PathUtils.getBaseName result is not cacheKey. This removes files of other versions or
         * queries while the current pair stays.
         */
        private fun purgeOldFiles() {
            val filter = PurgeFileFilter()
            val files = dir.listFiles(filter) ?: return
            for (file in files) {
                val fileName = file.name
                Logger.info("file: ${file.name}")
                if (!fileName.startsWith(this@ZipLoadTask.fileName)) continue
                val fileKey = PathUtils.getBaseName(fileName)
                if (cacheKey == fileKey) continue
                Logger.info("old version file detected, name=$fileName, purging...")
                file.delete()
            }
        }
    }

    /**
     * The unpacked files of a sprite tree: .bin and .png files.
     */
    private class PurgeFileFilter : LocalFileFilter {
        /**
         * Directories are excluded even when their names end in .bin or .png.
         */
        override fun accept(file: LocalDirectory): Boolean {
            val name = file.name
            return !file.native.isDirectory && (name.endsWith(".bin") || name.endsWith(".png"))
        }
    }
}
