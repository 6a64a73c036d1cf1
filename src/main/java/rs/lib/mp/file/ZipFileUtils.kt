/*
 * Reads one zip entry by name as UTF-8 text through java.util.zip.ZipFile, with a helper that
 * closes quietly.
 */
package rs.lib.mp.file

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object ZipFileUtils {

    /**
     * Accepts null; a close failure is printed and not rethrown.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the entry is missing and on any exception, such as an unreadable or
     * invalid archive, so a null result does not tell these cases apart.
     */
    fun readZipEntryText(zipFilePath: String, fileName: String): String? {
        var inputStream: InputStream? = null
        var zipFile: ZipFile? = null
        try {
            // Both the entry stream and the ZipFile are closed in finally.
            zipFile = ZipFile(zipFilePath)
            val entry = zipFile.getEntry(fileName) ?: return null
            inputStream = zipFile.getInputStream(entry)
            if (inputStream == null) {
                return null
            }
            return inputStream.readBytes().toString(Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            closeQuietly(inputStream)
            closeQuietly(zipFile)
        }
    }

}
