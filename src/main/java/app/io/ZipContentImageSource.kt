/*
 * Reads a zip archive from a content URI and scans its entries in order for the first one whose
 * name equals fileName exactly.
 */
package app.io

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

class ZipContentImageSource(private val context: Context, private val uri: Uri, private val fileName: String) : StreamSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream? {
        val inputStream = context.contentResolver.openInputStream(uri);
        val zip = ZipInputStream(inputStream);
        var entry = zip.getNextEntry();
        while (entry != null) {
            if (entry.getName() == fileName) {
                // The zip stream is now positioned at that entry, so reads return only its bytes.
                return zip;
            }
            entry = zip.getNextEntry();
        }
        // When no entry matches, the archive is closed and null is returned.
        zip.close();
        return null;
    }
}
