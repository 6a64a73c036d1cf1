/*
 * Moves legacy .yla landscape files from one external-storage folder into the author landscape
 * directory, renaming them to avoid clashes. hasLegacyLandscapes is a quick check, while migrate
 * does the moves and stores old-to-new file URL pairs for each successful move in migrated, which
 * callers read after it returns. The source and target folder names are swapped in init when
 * YoModel.isFree() is true.
 */
package items

import app.core.CrashReporter
import app.core.Logger
import rs.lib.mp.file.AppStorage
import rs.lib.mp.file.LocalFileFilter
import rs.lib.mp.file.LocalDirectory
import yo.lib.mp.model.YoModel

class LandscapeMigrationHelper {
    /**
     * Accepts any name ending in "yla", with or without a dot before it.
     */
    private class YlaFileFilter : LocalFileFilter {
        override fun accept(file: LocalDirectory): Boolean {
            val name = file.name
            val result = name.endsWith("yla")
            return result
        }
    }

    /**
     * migrate clears it first and replaces it after the move loop, so an early return leaves it
     * empty.
     */
    var migrated: MutableMap<String, String> = HashMap<String, String>()
        private set
    private val filter = YlaFileFilter()
    private var targetFolder = "YoWindowWeather"
    private var sourceFolder = "YoWindow"

    private fun getMigrationDir(name: String): String {
        return AppStorage.externalStorageDir + LocalDirectory.separator + name + LocalDirectory.separator + "landscape"
    }

    fun hasLegacyLandscapes(): Boolean {
        val dir = LocalDirectory(getMigrationDir(sourceFolder))
        val exists = dir.exists()
        if (!exists) {
            return false
        }
        val files = dir.listFiles(filter)
        val has = files != null && files.size > 0
        return has
    }

    fun migrate(): Boolean {
        Logger.log("LandscapeMigrationHelper", "migrate")
        migrated.clear()
        val sourceDir = LocalDirectory(getMigrationDir(sourceFolder))
        if (!sourceDir.exists()) {
            Logger.log("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            // A missing source folder counts as success with nothing moved.
            return true
        }
        val dirFiles = sourceDir.listFiles(filter)
        if (dirFiles == null) {
            Logger.log("LandscapeMigrationHelper", "migrate: problem listing files")
            // A null listing is the only early failure.
            return false
        }
        Logger.log("LandscapeMigrationHelper", "migrate: source files count " + dirFiles.size)
        if (dirFiles.size == 0) {
            return true
        }
        Logger.log("LandscapeMigrationHelper", "migrate: from " + sourceFolder + " to " + targetFolder)
        // Files are moved into FileLandscapeRepository.getDirectory(1), whose path is built from
        // Disk.getStoragePath() rather than targetFolder.
        LocalDirectory(getMigrationDir(targetFolder)).mkdirs()
        val migrated = HashMap<String, String>()
        val targetDir = FileLandscapeRepository.getDirectory(1)
        var allOk = true
        for (file in dirFiles) {
            val fileName = file.name
            // Removes every ".yla" in the name; uniqueFileName then adds the suffix back.
            val nameBody = fileName.replace(".yla", "")
            val targetName = uniqueFileName(nameBody, targetDir)
            val targetFile = LocalDirectory(targetDir.absolutePath, targetName)
            // A failed rename marks the run as failed, but the loop goes on with the next file.
            var ok = file.renameTo(targetFile)
            Logger.log("LandscapeMigrationHelper", "migrate: moving " + file.absolutePath + " to " + targetFile.absolutePath + " success=" + ok)
            if (!ok) {
                allOk = false
            }
            // When both copies exist after the move, the source is deleted; a failed delete is
            // reported but does not fail the migration.
            if (targetFile.exists()
                && file.exists()
                && !file.delete()
            ) {
                CrashReporter.report(IllegalStateException("Problem removing file: " + file.absolutePath))
            }
            Logger.log("LandscapeMigrationHelper", "migrate: moving file ok=$ok")
            if (ok) {
                migrated.put("file://${file.absolutePath}", "file://${targetFile.absolutePath}")
            }
        }
        Logger.log("LandscapeMigrationHelper", "migrate: finished")
        this.migrated = migrated
        return allOk
    }

    init {
        if (YoModel.isFree()) {
            this.targetFolder = "YoWindow"
            this.sourceFolder = "YoWindowWeather"
        }
    }

    companion object {
        /**
         * Tries name.yla, then name_1.yla, name_2.yla and so on: with Lake.yla and Lake_1.yla
         * present it returns Lake_2.yla.
         */
        fun uniqueFileName(name: String, dir: LocalDirectory): String {
            var file = LocalDirectory(dir.absolutePath, "$name.yla")
            var index = 0
            while (file.exists()) {
                index++
                file = LocalDirectory(dir.absolutePath, name + "_" + index + ".yla")
            }
            return file.name
        }
    }
}
