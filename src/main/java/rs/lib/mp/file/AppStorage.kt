package rs.lib.mp.file

import android.os.Environment
import app.core.AppHolder

object AppStorage {

    val cacheDir2: String
        get() = AppHolder.instance.context.cacheDir.absolutePath

    /**
     * Null when external storage is unavailable.
     */
    val externalCacheDir2: String?
        get() = AppHolder.instance.context.externalCacheDir?.absolutePath

    val externalStorageDir: String
        get() = Environment.getExternalStorageDirectory().toString()

    val filesDir2: String
        get() = AppHolder.instance.context.filesDir.absolutePath
}
