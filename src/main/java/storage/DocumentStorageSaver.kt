/*
 * Saves a landscape into a directory reached through the DocumentFile API. The picture comes from
 * the mask bytes, the source photo URI or a local copy of the existing document. It is written
 * into a new timestamped temp document; then the existing document is renamed aside and the temp
 * document takes the landscape's file name. The lazy properties hold state across that sequence:
 * myDirectory is resolved once, currentDocument and tempDocument are fixed on first access, and
 * backupFile is built only when no source photo exists. save writes before it renames, because
 * renameTempDocumentToCurrent reads tempDocument and stores its URI in photoData.
 */
package storage

import androidx.documentfile.provider.DocumentFile
import app.core.BuildConfig
import app.core.CrashReporter
import app.io.ByteArrayImageSource
import app.io.ContentUriImageSource
import app.io.StreamSource
import app.io.ZipEntryImageSource
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import app.prompt.Log2
import photo.LandscapeFileStorage
import hg.PhotoData
import rs.lib.mp.file.Streams

class DocumentStorageSaver(photoData: PhotoData, landscapeId: String?):
    LandscapeSaver(photoData, "DocumentStorageSaver", landscapeId) {
    // Copies the current document into a local file so its photo can be read back later
    private val backupFile by lazy {
        val documentName = buildDocumentName()
        val outputFile: File = storage.getFile(documentName, 5)
        outputFile.parentFile?.mkdirs()
        // Any earlier copy at this path is removed before the document's bytes are streamed in.
        outputFile.delete()
        val os = FileOutputStream(outputFile)
        // This is reached only through openPhotoStream when there is no source photo, so the
        // document URI must be set then; a null URI throws IllegalStateException.
        val uri = photoData.getDocumentUri() ?: error("Required value was null.")
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
        val input = if (fd != null) FileInputStream(fd.fileDescriptor) else throw IOException(
            "Failed " +
            "to " +
            "open FD")
        Log2.debug("DocumentStorageSaver", "backupPreviousDocument: to %s", outputFile.absolutePath)
        Streams.copyStream(input, os)
        input.close()
        os.close()
        // Evaluated once, so later reads reuse the same file without copying again.
        outputFile
    }

    /**
     * Chosen on each read: a source photo URI wins; otherwise the local copy is opened as a zip
     * archive and its photo.jpg entry is read.
     */
    private val openPhotoStream: StreamSource
        get() {
            var result: StreamSource
            if (photoData.hasSource()) {
                val uri = photoData.getSourcePhotoUri() ?: error("Required value was null.")
                result = ContentUriImageSource(context, uri)
            } else {
                val file = ZipFile(backupFile.absolutePath)
                val entry = file.getEntry("photo.jpg")
                result = ZipEntryImageSource(entry, file)
            }
            return result
        }

    /**
     * Resolved once through MyDirectoryLoader, which throws IOException when the directory cannot
     * be opened.
     */
    private val myDirectory by lazy(MyDirectoryLoader)

    /**
     * Null when the landscape has a source photo. Otherwise it is the file in myDirectory with the
     * same display name as the document at the stored URI, or null if none matches.
     */
    private val currentDocument by lazy {
        if (photoData.hasSource()) {
            return@lazy null
        } else {
            val uri = photoData.getDocumentUri() ?: error("Required value was null.")
            val documentFile = DocumentFile.fromSingleUri(context, uri) ?: throw IOException("Failed to open document")
            val documentName = documentFile.name ?: throw IOException("Failed get document name")
            myDirectory.findFile(documentName)
        }
    }

    private val tempDocument by lazy {
        val documentName = buildDocumentName()
        // The millisecond prefix, e.g. 123_name, keeps the temp name apart from the final name, so
        // both can sit in the directory until the rename.
        val tempDocumentName = System.currentTimeMillis().toString() + "_" + documentName
        val oldTempDcm = myDirectory.findFile(tempDocumentName)
        if (oldTempDcm != null) {
            oldTempDcm.delete()
        }
        myDirectory.createFile("application/yowindow", tempDocumentName) ?:
        throw IOException("Failed to create document $tempDocumentName")
    }

    /**
     * A known landscapeId gives its file name; with no id, or a null result for it, the name is
     * derived from landscapeInfo, which must be non-null.
     */
    private fun buildDocumentName(): String {
        val landscapeInfo = landscapeInfo ?: error("Required value was null.")
        val id = landscapeId
        return (if (id == null) null else LandscapeFileStorage.fileNameForId(id))
         ?: LandscapeFileStorage.fileNameForLandscape(landscapeInfo)
    }

    /**
     * Moves the existing document aside by appending a millisecond timestamp, which frees the
     * final name for the temp document; does nothing when currentDocument is null.
     */
    private fun renameCurrentDocument() {
        val currentDocumentName = currentDocument?.name ?: return
        val renamed = "$currentDocumentName.${System.currentTimeMillis()}"
        Log2.debug("DocumentStorageSaver", "renameCurrentDocument: -> %s", renamed)
        currentDocument?.renameTo(renamed)
    }

    /**
     * If a file with the final name is still present, it is renamed aside first, then the temp
     * document takes the name, and only then is the stale file deleted. Each failed rename throws
     * IllegalStateException via check, which save catches to roll back.
     */
    private fun renameTempDocumentToCurrent() {
        val documentName = buildDocumentName()
        val documentFile = myDirectory.findFile(documentName)
        if (documentFile != null) {
            Log2.debug(tag, "renameTempDocumentToCurrent: $documentName file already exists")
            check(documentFile.renameTo("${documentName}.${System.currentTimeMillis()}"))
            check(tempDocument.renameTo(documentName))
            documentFile.delete()
        } else {
            val result = tempDocument.renameTo(documentName)
            check(result)
        }
        Log2.info(tag, "renameTempDocumentToCurrent: -> ${tempDocument.uri}")
        // Later saves read this URI back through getDocumentUri to find the current document.
        photoData.setDocumentUri(tempDocument.uri)
    }

    /**
     * Returns null on every path. Failures are logged and, in release builds, reported and
     * swallowed; debug builds rethrow them wrapped in an Error.
     */
    override fun save(): String? {
        Log2.info("DocumentStorageSaver", "save")
        try {
            Log2.info("DocumentStorageSaver", "save: writing to %s", tempDocument.uri)
            val os = context.contentResolver.openOutputStream(tempDocument.uri)
            if (os == null) throw IOException("Failed to open OutputStream")
            var pictureStream: StreamSource? = null
            // Mask bytes take precedence over the original photo when present.
            val pictureBytes = photoData.maskBytes
            if (pictureBytes != null) {
                pictureStream = ByteArrayImageSource(pictureBytes)
            }

            if (pictureStream == null) {
                pictureStream = openPhotoStream
            }
            Log2.debug("DocumentStorageSaver", "save: using photo bytes stream $pictureStream")
            writeStream(os, pictureStream)
            os.flush()
            os.close()

            // Captured before the rename so the rollback below can restore the original name.
            val currentDocumentName = currentDocument?.name
            renameCurrentDocument()
            try {
                renameTempDocumentToCurrent()
            } catch (e: IllegalStateException) {
                // A failed rename gives the current document its name back and drops the temp one.
                currentDocumentName?.let { currentDocument?.renameTo(it) }
                tempDocument.delete()
                throw e
            }

            // The renamed-aside previous document is removed only after the new one holds the
            // final name.
            currentDocument?.let {
                Log2.debug("DocumentStorageSaver", "save: removing previous file")
                it.delete()
            }

            afterSave()
            saved = true
        } catch (e: Exception) {
            Log2.debug("DocumentStorageSaver", "save: error - ${e.message}")
            e.printStackTrace()
            val e2 = RuntimeException("Error saving landscape", e)
            if (!BuildConfig.DEBUG) {
                CrashReporter.setStringKey("photoData", photoData.toString())
                CrashReporter.recordException(e2)
            }

            if (BuildConfig.DEBUG) throw Error(e2)
        }

        return null
    }
}
