package landscape.importer

import android.content.Context
import android.net.Uri
import app.core.AppHolder
import app.core.Logger
import app.debug2.Localizer
import app.services.AppServices
import items.FileLandscapeRepository
import items.LandscapeMigrationHelper
import java.io.File
import java.io.IOException
import parsing.LandscapeParser
import rs.lib.mp.RsError
import rs.lib.mp.file.Streams
import rs.lib.mp.task.Task
import storage2.LandscapeStorage

class LandscapeImportTask(sourceUriString: String) : Task<String?>() {
    companion object {}

    private val sourceUri: Uri
    /**
     * Stays null until a copy succeeds, so result is null after any reported error.
     */
    private var resultPath: String? = null

    init {
        sourceUri = Uri.parse(sourceUriString)
        name = "LandscapeImportTask, url=" + this.sourceUri
    }

    private val context: Context
        get() = AppHolder.instance.context

    override val result: String?
        get() = resultPath

    /**
     * A null error means success and posts nothing; otherwise the task is finished with the error
     * on its thread controller rather than on the calling thread.
     */
    private fun reportError(error: RsError?) {
        if (error == null) return

        threadController.post {
            this@LandscapeImportTask.errorFinish(error)
        }
    }

    private fun performImport() {
        val scheme = sourceUri.scheme
        Logger.log("LandscapeImportTask", "performImport: $sourceUri")

        // Only content uris are read; any other scheme, including file, ends with the unknown
        // scheme error below.
        if ("content" == scheme) {
            try {
                val s = checkNotNull(context.contentResolver.openInputStream(sourceUri))
                val stripped: String

                // take the landscape name from the uri when it names a .yla file
                val parsed = LandscapeParser.parseUri(sourceUri.toString())
                // For example a uri parsed to the name storm.yla gives stripped storm; any other
                // name falls back to land_ plus the current time in milliseconds.
                if (parsed != null && parsed.name.isNotEmpty() && parsed.name.endsWith(".yla")) {
                    stripped = parsed.name.replace(".yla", "")
                } else {
                    stripped = "land_" + System.currentTimeMillis()
                }
                if (AppServices.ready) {
                    val dir = AppServices.landscapeStorage.getOrInitDir(LandscapeStorage.DirType.IMPORTED) ?: throw IOException("Unable to open imported directory")
                    var fileName = stripped + ".yla"
                    val existing = dir.findFile(fileName)
                    // An existing storm.yla makes the new file storm_<millis>.yla, so nothing is
                    // overwritten.
                    if (existing != null) {
                        fileName = stripped + "_" + System.currentTimeMillis() + ".yla"
                    }
                    val dstFile = dir.createFile("application/yowindow", fileName)
                    if (dstFile == null) {
                        reportError(RsError("error", "Problem creating file " + fileName + " in storage"))
                        return
                    }
                    val fos = checkNotNull(context.contentResolver.openOutputStream(dstFile.uri, "w"))
                    Streams.copyStream(s, fos)
                    resultPath = dstFile.uri.toString()
                } else {
                    // Without services the file goes into a repository directory, created if
                    // absent, under a name made unique by LandscapeMigrationHelper.
                    val default = FileLandscapeRepository.getDirectory(4)
                    var fileName = LandscapeMigrationHelper.uniqueFileName(stripped, default)
                    val file = File(default.absolutePath, fileName)
                    checkNotNull(file.parentFile).mkdirs()
                    val ok = Streams.saveFile(s, checkNotNull(file.parentFile), file.name)
                    Logger.log("LandscapeImportTask", "performImport: ok=" + ok + ", path=" + file.absolutePath)
                    if (!ok) {
                        reportError(RsError("error", "Problem saving file path=" + sourceUri.path))
                        return
                    }
                    resultPath = "file://" + file.absolutePath
                }
            } catch (e: IOException) {
                e.printStackTrace()
                reportError(RsError("error", Localizer.translate("Error"), e.message))
                return
            } catch (e: SecurityException) {
                e.printStackTrace()
                reportError(RsError("error", "Permission denied\nurl=$sourceUri"))
                return
            }

            reportError(null)
            return
        }
        reportError(RsError("error", "Unknown uri scheme $scheme"))
    }

    override fun doRun() {
        performImport()
    }
}
