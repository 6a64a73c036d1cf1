package landscape.importer

import app.core.Logger
import rs.lib.mp.task.Task
import storage2.LandscapeStorage

/**
 * Result is ImportResult(foundMy, foundImported): whether any copied item targeted the MY dir and
 * whether any targeted the IMPORTED dir.
 */
class ImportFromDirTask(private val uri: String) : Task<ImportResult>() {
    private val importer = LandscapeDirImporter()
    override lateinit var result: ImportResult

    fun cancelImport() {
        importer.cancel()
        cancel()
    }

    override fun doCancel() {
        cancelImport()
        super.doCancel()
    }

    override fun doRun() {
        val importedList = importer.importLandscapes(uri)
        Logger.log("ImportFromDirTask", "imported ${importedList.size} items")
        // An empty list, including after cancellation, yields ImportResult(false, false).
        if (importedList.isEmpty()) {
            result = ImportResult(false, false)
            return
        }
        var foundMy = false
        var foundImported = false
        // Each flag is set once; an item counted as MY skips the IMPORTED check.
        for (item in importedList) {
            if (!foundMy && item.targetDir == LandscapeStorage.DirType.MY.label) {
                foundMy = true
                continue
            }
            if (!foundImported && item.targetDir == LandscapeStorage.DirType.IMPORTED.label) {
                foundImported = true
            }
        }
        result = ImportResult(foundMy, foundImported)
    }
}
