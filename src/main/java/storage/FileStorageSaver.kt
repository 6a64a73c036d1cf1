/*
 * Saves a landscape as a plain file. The picture comes from the mask bytes, or else from the
 * source photo or the existing file's photo.jpg zip entry, and is written to a temp file. The
 * existing file is then renamed to a .old backup, and the temp file is renamed to the gallery
 * path. currentFile, oldFile and tempFile are fixed on first access, while galleryFile is
 * recomputed on every read, so a manifest rename made during save can change it. The gallery
 * file's path is returned on success, and null otherwise.
 */
package storage

import app.core.BuildConfig
import app.core.CrashReporter
import app.io.ByteArrayImageSource
import app.io.ContentUriImageSource
import app.io.StreamSource
import app.io.ZipEntryImageSource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import app.prompt.Log2
import photo.LandscapeFileStorage
import hg.PhotoData

class FileStorageSaver(photoData: PhotoData, landscapeId: String?):
    LandscapeSaver(photoData, "FileStorageSaver", landscapeId) {
    /**
     * Taken from landscapeInfo.localPath; null when the landscape has no local path yet.
     */
    private val currentFile: File? by lazy {
        val oldFilePath = landscapeInfo.localPath
        if (oldFilePath != null) File(oldFilePath) else null
    }

    /**
     * The backup path is the current path plus .old, e.g. a/b becomes a/b.old.
     */
    private val oldFile: File? by lazy {
        if (currentFile == null) null else File(currentFile!!.absolutePath + ".old") }

    /**
     * Uses the same naming rule as galleryFile but passes 5 instead of 1 to getFile. A leftover
     * file there is deleted, and a failed delete throws IllegalStateException.
     */
    private val tempFile: File by lazy {
        val id = landscapeId
        val idBase = (if (id == null) null else LandscapeFileStorage.fileNameForId(id))
                ?: LandscapeFileStorage.fileNameForLandscape(landscapeInfo)
        val file = storage.getFile(idBase, 5)
        if (file.exists()) {
            Log2.debug("FileStorageSaver", "save: removing previous temp file")
            check(file.delete())
        }
        file
    }

    private val galleryFile: File
        get() {
            val galleryLandscapeId = run {
                val id = landscapeId
                (if (id == null) null else LandscapeFileStorage.fileNameForId(id))
                        ?: LandscapeFileStorage.fileNameForLandscape(landscapeInfo)
            }
            return storage.getFile(galleryLandscapeId, 1)
        }

    /**
     * Returns true when there is no current file, since nothing needs backing up. Returns false
     * when the rename to the .old path fails, and save then stops before moving the temp file.
     */
    private fun backupCurrentFile(): Boolean {
        val currentFile = currentFile ?: return true
        val inputFile = File(currentFile.absolutePath)
        val oldFile = oldFile ?: return false
        Log2.debug("FileStorageSaver", "backupCurrentLandscapeFile: " + oldFile.absolutePath)
        if (!inputFile.renameTo(oldFile)) {
            Log2.debug("FileStorageSaver", "save: Can't save old file: $galleryFile")
            return false
        }

        return true
    }

    /**
     * A source photo URI is opened directly; otherwise the current file is opened as a zip archive
     * and its photo.jpg entry is read.
     */
    private val openPhotoStream: StreamSource
        get() {
            val uri = photoData.getSourcePhotoUri() ?: error("Required value was null.")
            if (photoData.hasSource()) {
                return ContentUriImageSource(context, uri)
            }

            val oldFile = currentFile ?: throw IOException("Failed to open old file")
            val file = ZipFile(oldFile.absolutePath)
            val entry = file.getEntry("photo.jpg")
            return ZipEntryImageSource(entry, file)
        }

    /**
     * Deletes the thumbnail stored under the current file's name plus .thumb_new2 in
     * getDirectory(3); a failed delete is only logged.
     */
    private fun deleteThumbnail() {
        val thumbnailSourceFile = currentFile
        if (thumbnailSourceFile != null) {
            val thumbFile = File(storage.getDirectory(3),
            "${thumbnailSourceFile.name}.thumb_new2")
            if (thumbFile.exists()) {
                Log2.debug("FileStorageSaver", "save: deleting thumb %s", thumbFile.absolutePath)
                if (!thumbFile.delete()) {
                    Log2.debug("FileStorageSaver", "save: Can't delete existing thumbnail!")
                }
            }
        }
    }

    override fun save(): String? {
        Log2.debug("FileStorageSaver", "save")
        try {
            (galleryFile.parentFile ?: error("Required value was null.")).mkdirs()

            deleteThumbnail()

            (tempFile.parentFile ?: error("Required value was null.")).mkdirs()
            val os = FileOutputStream(tempFile)
            val photoStream = run {
                val pictureBytes = photoData.maskBytes
                if (pictureBytes != null) ByteArrayImageSource(pictureBytes) else null
            } ?: openPhotoStream

            Log2.debug("FileStorageSaver", "save: writing to %s", tempFile.absolutePath)
            Log2.debug("FileStorageSaver", "save: using photo bytes stream $photoStream")
            writeStream(os, photoStream)

            // The backup runs only after the temp file is fully written, so a failed write leaves
            // the current file untouched.
            if (!backupCurrentFile()) return null
            // Collision with an existing gallery file gives the manifest a unique name, and the
            // gallery file, named after it, a free path.
            if (galleryFile.exists()) {
                Log2.debug("FileStorageSaver", "save: file ${galleryFile.name} already exists")
                val newManifest = landscapeInfo.manifest.copy()
                newManifest.name = storage.makeUniqueName(
                    newManifest.name ?: error("Required value was null."),
                1)
                landscapeInfo.manifest = newManifest
            }
            Log2.debug("FileStorageSaver", "save: renaming temp file to ${galleryFile.absolutePath}")
            // On failure the current file has already been renamed to the ".old" backup and is
            // restored from it.
            if (!tempFile.renameTo(galleryFile)) {
                Log2.warn("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                val current = currentFile
                val backup = oldFile
                if (current != null && backup != null && backup.exists()) backup.renameTo(current)
                tempFile.delete()
                return null
            }

            // The backup is deleted only after the rename succeeds, so a restorable copy exists
            // until the new file is in place.
            oldFile?.let {
                Log2.debug("FileStorageSaver", "save: removing previous file")
                it.delete()
            }
            afterSave()
            saved = true

            return galleryFile.absolutePath
        } catch (e: Exception) {
            Log2.debug("FileStorageSaver", "save: error - %s", e.message)
            e.printStackTrace()
            if (!BuildConfig.DEBUG) {
                CrashReporter.setStringKey("photoData", photoData.toString())
                CrashReporter.recordException(e)
            }

            // Release builds report the exception and fall through to return null; debug builds
            // crash.
            if (BuildConfig.DEBUG) throw Error(e)
        }

        return null
    }
}
