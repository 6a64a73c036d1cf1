package landscape.storage

import android.content.Context
import app.compat.DocumentFolders
import app.core.AppHolder
import app.core.BuildConfig
import app.core.Logger
import app.core.TimeUtils
import app.services.AppServices
import androidx.documentfile.provider.DocumentFile
import items.FileLandscapeRepository
import rs.lib.mp.file.Streams
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import storage2.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Copies Android internal landscapes from the app landscape directory to SAF permitted storage.
 */
class MoveLandscapesToPermittedStorageTask : CoroutineTask(TimeUtils.getGlobalScope()) {
    private val appContext: Context get() = AppHolder.getContext()

    private val movedFiles = mutableMapOf<String, MovedFile>()

    private val replacer = LandscapeIdReplacer()

    val fileUris: Map<String, MovedFile> get() = movedFiles

    class MovedFile(private val sourceFile: File, var targetFile: DocumentFile) {
        /**
         * 'file://' URI of the source file (not 'content://')
         */
        val fileUri get() = "file://" + sourceFile.absolutePath
    }

    override fun doRun() {
        Logger.log(TAG, "doRun")

        // Cleared so that a rerun records only the files moved in that run.
        movedFiles.clear()

        val landscapeStorage = AppServices.landscapeStorage

        val targetDir = landscapeStorage.getOrInitDir(LandscapeStorage.DirType.MY)
        // Without the MY directory nothing is copied and the moved flag stays unset, so
        // isMigrationNeeded can still report the move as needed.
        if (targetDir == null) {
            return
        }
        val androidLandscapesDirPath = FileLandscapeRepository.getPath(1)
        val androidLandscapesDir = File(androidLandscapesDirPath)
        copyLandscapeFiles(androidLandscapesDir, targetDir)

        val importedTargetDir = landscapeStorage.getOrInitDir(LandscapeStorage.DirType.IMPORTED)
        // By this point MY files may already be copied and deleted; their entries stay in
        // movedFiles although the flag is not set.
        if (importedTargetDir == null) {
            return
        }
        val androidImportedDirPath = FileLandscapeRepository.getPath(4)
        val androidImportedDir = File(androidImportedDirPath)
        copyLandscapeFiles(androidImportedDir, importedTargetDir)

        GeneralSettings.setLandscapeMovedToStorage(true)
    }

    private fun copyLandscapeFiles(sourceDir: File, targetDir: DocumentFile) {
        sourceDir.listFiles()?.let { children ->
            for (file in children) {
                if (file.isDirectory) continue
                val filename = file.name
                // Only names ending in yla are moved; subdirectories and other files stay where
                // they are.
                if (!filename.endsWith("yla")) continue

                Logger.log(TAG, "doRun: copying ${file.absolutePath}")
                val targetFileName = file.name
                // On a name clash the copy is named by the current time in milliseconds plus .yla;
                // checkNotNull throws if createFile returns null.
                val conflict = DocumentFolders.findFile(targetDir, targetFileName)
                val targetDoc = checkNotNull(if (conflict != null) {
                    // the name is already taken, use a timestamp instead
                    val newFileName = System.currentTimeMillis().toString() + ".yla"
                    targetDir.createFile(MIME_TYPE, newFileName)
                } else {
                    targetDir.createFile(MIME_TYPE, file.name)
                })

                try {
                    // Writes through the content resolver to the document URI; a null stream fails
                    // checkNotNull.
                    val fos = checkNotNull(appContext.contentResolver.openOutputStream(targetDoc.uri))
                    Streams.copyStream(FileInputStream(file), fos)
                    MovedFile(file, targetDoc).also { movedFiles[it.fileUri] = it }
                } catch (e: IOException) {
                    if (BuildConfig.isDebug) {
                        throw Error(e)
                    }
                    Logger.logException(e)
                    continue
                }
                // Reached only after a successful copy, so a source is deleted only once its copy
                // is in movedFiles.
                file.delete()
            }
        }
    }

    override fun doFinish(event: TaskEvent) {
        // With no copies there are no ids to rewrite.
        if (movedFiles.isEmpty()) return
        // contains on the map checks keys, so replace only sees moved file URIs and its
        // checkNotNull cannot fail.
        replacer.replaceLandscapeIds(
            condition = { fileUris.contains(it) },
            replace = {
                val id = checkNotNull(movedFiles[it]).targetFile.uri
                id.toString()
            })
    }

    companion object {
        private const val TAG = "MoveLandscapesToPermittedStorageTask"
        private const val MIME_TYPE = "application/yowindow"

        @JvmStatic
        fun isMigrationNeeded(enabled: Boolean): Boolean {
            return AppServices.landscapeStorage.hasStorageAccess() && !GeneralSettings.isLandscapeMovedToStorage() && enabled
        }
    }

}
