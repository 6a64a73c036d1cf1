/*
 * Loads one appdata file from the remote appdata location into a local cache folder that mirrors
 * the file's parent path. It also sets an external-cache folder as an extra load directory when
 * that directory exists.
 */
package yo.lib.mp.model.appdata

import rs.lib.mp.file.AppStorage
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.LocalDirectory
import rs.lib.mp.file.PathUtils
import yo.lib.mp.model.YoModel

class AppdataFileDownloadTask (
    val path: String,
    val expirationAgeMs: Long
) : CachedFileLoadTask(
    "http://appdata.weatherapp.example/" + path,
    LocalDirectory(AppStorage.cacheDir, "appdata/" + PathUtils.getParentPath(path))
) {

    init {
        extraLoadDir = AppStorage.externalCacheDir?.let { LocalDirectory(it, "appdata/" + PathUtils.getParentPath(path)) }
    }

    override fun doStart() {
        // Registers with FilePurgeManager and records a fresh expiration time before super.doStart
        // begins the load.
        FilePurgeManager.watch(this)
        YoModel.appdataRepo.markFileUsage(path, expirationAgeMs)
        super.doStart()
    }
}
