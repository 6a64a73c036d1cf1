/*
 * Builds the two import tasks from a source uri and exposes them only through their Task result
 * types.
 */
package landscape.importer

import rs.lib.mp.task.Task

object ImportTaskFactory {
    fun createImportTask(uri: String): Task<ImportResult> = ImportFromDirTask(uri)

    fun createLandscapeImportTask(uri: String): Task<String?> = LandscapeImportTask(uri)
}
