/*
 * Reads one entry of an already opened ZipFile; each openStream call gets a new stream from
 * ZipFile.getInputStream.
 */
package app.io

import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryImageSource (
    private val zipEnry: ZipEntry,
    private val zipFile: ZipFile,
) : StreamSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEnry)
    }
}
