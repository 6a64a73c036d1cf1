/*
 * Gives the app's cache, external cache, files and external storage directories as path strings,
 * looked up again on every read.
 */
package rs.lib.mp.file

import android.os.Environment
import app.core.AppHolder

object AppStorage {

    val cacheDir: String
        get() = AppHolder.instance.context.cacheDir.absolutePath

    val externalCacheDir: String?
        get() = AppHolder.instance.context.externalCacheDir?.absolutePath

    val externalStorageDir: String
        get() = Environment.getExternalStorageDirectory().toString()

    val filesDir: String
        get() = AppHolder.instance.context.filesDir.absolutePath
}
