package app.access

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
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
     * Whether the read and write access to the folder is kept. The access is kept on the folder's
     * tree, so a document of the tree (the folder as a document) counts by its tree.
     */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        val tree = treeOf(uri)
        return context.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission && it.isWritePermission }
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
        context.contentResolver.releasePersistableUriPermission(treeOf(uri), ACCESS_FLAGS)
    }

    private fun treeOf(uri: Uri): Uri =
        if (DocumentsContract.isTreeUri(uri)) DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri)) else uri

    private const val ACCESS_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
}
