/*
 * Keeps the user-chosen document tree, stored as a string in GeneralOptions, and resolves under it
 * a YoWindow folder with my and imported subfolders, caching them in dirSet. initializeWithUri
 * takes permission on a new tree and builds the folders through initDirs, clearing the setting if
 * that fails. forgetStorageFolder clears the setting and releases the permission. Lookups read the
 * cache and fall back to initDirs.
 */
package storage2

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.compat.ActivityIntents
import app.compat.DocumentFolders
import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import app.access.FileAccessHelper
import app.prompt.SystemContext
import app.services.AppServices
import app.util.GeoUtils
import yo.lib.mp.model.options.GeneralOptions
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class LandscapeStorage {
    private val context: Context = AppHolder.context
    private var dirsReady = false
    private var dirSet: DirSet? = null

    enum class DirType(@JvmField val label: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported");
    }

    private class DirSet {
        var yoWindowDir: DocumentFile? = null
        var myDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
    }

    /**
     * Returns only cached folders, so every type yields null until initDirs has succeeded once.
     */
    private fun findDir(type: DirType): DocumentFile? {
        val dirSet = this.dirSet
        var dir = when (type) {
            DirType.MY -> dirSet?.myDir
            DirType.IMPORTED -> dirSet?.importedDir
            DirType.YOWINDOW -> dirSet?.yoWindowDir
        }
        return dir
    }


    val storageUri: Uri?
        get() {
            val folder = GeneralOptions.storageYoWindowFolder ?: return null
            return Uri.parse(folder)
        }

    /**
     * @param uri source URI to check
     * @param type landscape type
     * @return whether source uri is inside landscape type folder of the selected YoWindow folder
     */
    fun isInsideDir(uri: String, type: DirType): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        // Checks the cache first and builds the folders only when it is empty. The test is a plain
        // string prefix match against the folder's URI.
        val dir = findDir(type) ?: getOrInitDir(type) ?: return false
        return uri.startsWith(dir.uri.toString())
    }

    /**
     * Return landscape type folder. Invoke initializeWithUri before calling it or it returns null
     */
    fun getOrInitDir(dirType: DirType): DocumentFile? {
        // Runs initDirs on every call instead of reusing the cached set, so each call goes back to
        // the document tree.
        if (initDirs() == null) {
            return null
        }
        return findDir(dirType)
    }

    fun forgetStorageFolder() {
        val storageUri = storageUri ?: return
        Logger.log("LandscapeStorage", "forgetCurrentStorageFolder: $storageUri")
        GeneralOptions.storageYoWindowFolder = null
        dirsReady = false
        // Releasing persisted URI permissions needs API 19 (KITKAT), so older devices only clear
        // the stored setting.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return
        }
        FileAccessHelper.releasePermission(context, storageUri)
    }

    @SuppressLint("NewApi")
    fun initializeWithUri(uriString: String) {
        GeoUtils.flushWorker()
        val uri = Uri.parse(uriString)
        FileAccessHelper.takePermission(context, uri)
        // If the tree cannot be opened, the previously stored folder stays in place and initDirs
        // runs against it.
        val doc = DocumentFile.fromTreeUri(context, uri)
        if (doc != null) {
            GeneralOptions.storageYoWindowFolder = doc.uri.toString()
        }
        dirsReady = false
        // On failure the stored folder is cleared, so storageUri becomes null and later lookups
        // return early.
        if (initDirs() == null) {
            Logger.severe("initializeWithUri: can not access storage dir")
            GeneralOptions.storageYoWindowFolder = null
        }
    }

    fun hasStorageAccess(): Boolean {
        // requires the app services to be ready
        if (!AppServices.ready) {
            return false
        }
        val storageUri = GeneralOptions.storageYoWindowFolder?.let { Uri.parse(it) } ?: return false
        return FileAccessHelper.hasPermission(context, storageUri)
    }

    fun hasYoWindowDir(): Boolean {
        if (!hasStorageAccess()) return false
        val doc = getOrInitDir(DirType.YOWINDOW)
        return doc != null
    }

    private fun initDirs(): DirSet? {
        // A fresh set is built on each call and stored in dirSet only after all three folders
        // exist, so a failed call keeps the previous cache.
        val dirSet = DirSet()
        val serviceFolderUri = storageUri ?: return null
        // dirsReady only suppresses this log line after the first successful build, and it is
        // reset whenever the folder changes.
        if (!dirsReady) {
            Logger.log("LandscapeStorage", "initDirs: $serviceFolderUri")
        }
        val doc: DocumentFile? = DocumentFile.fromTreeUri(context, serviceFolderUri)
        if (doc == null) {
            Logger.severe("Problem opening root dir document file")
            return null
        }

        if (doc.name == DirType.YOWINDOW.label) {
            // if user has selected YoWindow dir use it
            dirSet.yoWindowDir = doc
            Logger.log("LandscapeStorage", "initDirs: using root dir as YoWindow folder")
        } else {
            // create YoWindow dir
            dirSet.yoWindowDir = DocumentFolders.createChildDir(doc, DirType.YOWINDOW.label)
            if (dirSet.yoWindowDir == null) {
                Logger.severe("YoWindow dir was NOT created")
                return null
            }
        }

        dirSet.myDir = DocumentFolders.createChildDir(dirSet.yoWindowDir, DirType.MY.label)
        dirSet.importedDir = DocumentFolders.createChildDir(dirSet.yoWindowDir, DirType.IMPORTED.label)

        // Both URIs are recorded for crash reports, and a missing folder is recorded as the text
        // null.
        if (dirSet.myDir == null || dirSet.importedDir == null) {
            CrashReporter.setStringKey("my_dir", dirSet.myDir?.uri.toString())
            CrashReporter.setStringKey("imported_dir", dirSet.importedDir?.uri.toString())
            Logger.severe("Failed to find or create a landscape dir")
            return null
        }
        dirsReady = true
        this.dirSet = dirSet
        return dirSet
    }

    /**
     * Return whether the App uses the default external storage folder of the device.
     */
    val isDefaultStorage: Boolean
        get() {
            // Requires a stored folder, because checkNotNull throws when none is set. The decoded
            // tree form is rewritten to the root form before comparing:
            // "tree/primary%3A/document/primary%3A" decodes to "tree/primary:/document/primary:"
            // and becomes "root/primary".
            val path = decode(checkNotNull(GeneralOptions.storageYoWindowFolder))
            val filtered = path.replace("tree/primary:/document/primary:", "root/primary", false)
            return Uri.parse(filtered) == ActivityIntents.primaryStorageUri(SystemContext.getInstance().context)
        }

    companion object {
        fun decode(value: String): String {
            return try {
                // If the charset is rejected, the value is returned undecoded.
                URLDecoder.decode(value, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                value
            }
        }

        /**
         * Matches labels exactly and case-sensitively, so "my" gives MY and any other text throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): DirType {
            for (dirType in DirType.values()) {
                if (dirType.label == value) {
                    return dirType
                }
            }
            throw IllegalArgumentException("Unknown value $value")
        }
    }
}
