/*
 * Stores each appdata file's expiration time in the options database. The time is computed as the
 * current GMT time plus an age in milliseconds and stored as a formatted GMT string.
 */
package yo.lib.mp.model.appdata

import rs.lib.mp.task.CoroutineTask
import app.core.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {

    fun markFileUsage(filePath: String, expirationAgeMs: Long) {
        val now = TimeUtils.nowGmt()
        val expirationGmt = now + expirationAgeMs
        setFileExpirationGmt(filePath, expirationGmt)
    }

    fun setFileExpirationGmt(filePath: String, expirationGmt: Long) {
        val gmtString = TimeUtils.formatGmt(expirationGmt) ?: throw IllegalStateException("gmtString is null")
        // The insert runs as a coroutine task on the global scope, so this method returns before
        // the row is written.
        InsertTask(filePath, gmtString).start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String) : CoroutineTask(TimeUtils.getGlobalScope()) {
        override fun doRun() {
            MpOptionsDatabaseAccess.db.appDataFilesQueries.put(filePath, expirationGmt)
        }
    }

    companion object {
        /**
         * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which is seven days; textures use the same
         * age.
         */
        const val LANDSCAPE_EXPIRATION_AGE_MS = 1000L * 60 * 60 * 24 * 7
        const val TEXTURE_EXPIRATION_AGE_MS = 1000L * 60 * 60 * 24 * 7
    }
}
