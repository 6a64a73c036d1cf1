package rs.lib.mp.file

import android.os.Environment
import app.core.ApplicationContextAccess

object AppStorage {

    val cacheDir2: String
        get() = ApplicationContextAccess.instance.context.cacheDir.absolutePath

    /**
     * Null when external storage is unavailable.
     */
    val externalCacheDir2: String?
        get() = ApplicationContextAccess.instance.context.externalCacheDir?.absolutePath

    val externalStorageDir: String
        get() = Environment.getExternalStorageDirectory().toString()

    val filesDir2: String
        get() = ApplicationContextAccess.instance.context.filesDir.absolutePath
}
