/*
 * Reads single text entries out of zip archives and unpacks whole archives into a directory,
 * returning failures as RsError values instead of throwing. readFromZip opens a local file and
 * readFromUrl opens a content URI through the app's ContentResolver. Both hand the stream to
 * readEntry, which scans entries in order and decodes the first matching one as UTF-8. unzip
 * streams each entry to disk through a caller callback that can rename or stop, and it rejects
 * entries whose canonical path leaves the destination.
 */
package rs.lib.mp.file

import android.net.Uri
import app.compat.IoUtils
import app.core.AppHolder
import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import rs.lib.mp.RsError
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipExtractor {

    /**
     * The passed stream is closed in every case, including the early return on a match. When no
     * entry matches and no IOException occurs, both text and error are null.
     */
    private fun readEntry(stream: InputStream, fileName: String): FileLoadResult {
        var error: RsError? = null
        try {
            val zipStream = ZipInputStream(stream)
            var entry: ZipEntry?
            while (zipStream.nextEntry.also { entry = it } != null) {
                // Entry names are compared exactly, so "dir/a.txt" does not match "a.txt".
                if (entry!!.name == fileName) {
                    val text = zipStream.readBytes().toString(Charsets.UTF_8)
                    return FileLoadResult(text, null)
                }
                zipStream.closeEntry()
            }
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } finally {
            IoUtils.closeQuietly(stream)
        }

        return FileLoadResult(null, error)
    }


    private fun createError(text: String): RsError {
        return RsError("error", Localizer.translate("Error"), text)
    }

    fun readFromZip(zipFile: LocalDirectory, fileName:String): FileLoadResult {
        var stream: InputStream? = null
        var error: RsError? = null
        try {
            stream = FileInputStream(zipFile.native)
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } catch (e: SecurityException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        }

        // A null stream here always comes with the error set by one of the catch blocks.
        if (stream == null) {
            return FileLoadResult(null, error)
        }

        return readEntry(stream, fileName)
    }

    fun readFromUrl(url: String, fileName:String): FileLoadResult {
        val uri = Uri.parse(url)
        var stream: InputStream? = null
        var error: RsError? = null
        try {
            // openInputStream can return null, and this method then returns a result with neither
            // text nor error.
            stream = AppHolder.context.contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            CrashReporter.setStringKey("url", url)
            CrashReporter.recordException(e)
            error = RsError("error", Localizer.translate("Error"), e.message)
        } catch (e: SecurityException) {
            val message = e.message
            // Permission denials get the distinct code storageAccessDenied, with the raw message
            // kept in details.
            if (message != null && message.contains("Permission Denial")) {
                error = RsError("storageAccessDenied", Localizer.translate("Storage access denied"));
                error.details = message
            } else {
                error = RsError("error", Localizer.translate("Error"), e.message)
            }
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } catch (e: IllegalStateException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        }

        if (stream == null) {
            return FileLoadResult(null, error)
        }

        return readEntry(stream, fileName)
    }

    /**
     * @param zipFile zip will be read from this file
     * @param dstDir extracted files will be written to this dir
     * @param fileExtractedCallback called for every entry; returns the target file name, or null to stop extracting
     * @return null on success, error otherwise
     */
    fun unzip(zipFile: LocalDirectory, dstDir: LocalDirectory, fileExtractedCallback: (well:String)->String?): RsError? {
        val zis = try {
            ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.absolutePath))))
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            var ze: ZipEntry?
            val buffer = ByteArray(8192)
            // The destination is canonicalized once, so each entry's canonical path can be
            // compared against it.
            val baseDir = File(dstDir.absolutePath).canonicalFile.toPath()

            while (zis.nextEntry.also { ze = it } != null) {
                val inFileName = ze!!.name

                // A null from the callback ends extraction early and still returns null, so the
                // caller must track that case itself.
                val outFileName = fileExtractedCallback(inFileName) ?: break
                val outFile = LocalDirectory(dstDir.absolutePath, outFileName)
                val outPath = File(outFile.absolutePath).canonicalFile.toPath()
                // Canonicalizing resolves ".." and symbolic links, so an entry like "../x" lands
                // outside baseDir and is rejected. An entry that resolves to the directory itself
                // is rejected too.
                if (!outPath.startsWith(baseDir) || outPath == baseDir) {
                    return createError("entry outside of target dir, outFileName=$outFileName")
                }
                // Existing files are never overwritten.
                if(outFile.exists()) return createError("file already exists, outFileName=$outFileName")

                val verboseLoggingMessage = "unzipping, inFileName=$inFileName, outFileName=$outFileName"
                Logger.info(verboseLoggingMessage)

                val fos = FileOutputStream(outFile.native)
                // Copies the current entry in 8192-byte chunks; read returns -1 at the end of this
                // entry, not at the end of the archive.
                try { while (true) {
                    val read = zis.read(buffer)
                    if(read == -1) break
                    fos.write(buffer, 0, read)
                }
                } finally { fos.close() }
            }
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException2, zipFile=$zipFile")
        }
        catch (e: IOException) {
            return createError(("ioException\ne...\n     " + Logger.stackTraceOf(e) + "\n     ").trimIndent());
        } finally {
            // Close failures are swallowed, so they cannot replace the result already returned
            // from the try block.
            try {
                zis.close()
            } catch (e: IOException) {
            }
        }

        return null
    }

}
