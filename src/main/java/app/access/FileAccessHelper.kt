package app.access

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * Runtime permissions and the storage access that the user grants to a folder.
 */
object FileAccessHelper {
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Whether the read and write access to the folder is kept.
     */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        return context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }
    }

    /**
     * Keeps the read and write access to the folder across restarts.
     */
    @JvmStatic
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, ACCESS_FLAGS)
    }

    @JvmStatic
    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(uri, ACCESS_FLAGS)
    }

    private const val ACCESS_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
}
