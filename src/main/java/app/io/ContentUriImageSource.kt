/*
 * Opens an Android content URI through StreamOpener, so callers either receive a stream or get an
 * IOException.
 */
package app.io

import android.content.Context
import android.net.Uri
import stream.StreamOpener
import java.io.IOException
import java.io.InputStream

class ContentUriImageSource (
    private val context: Context,
    private val uri: Uri,
) : StreamSource() {

    @Throws(IOException::class)
    override fun openStream(): InputStream? {
        if (uri == null) throw IOException("No image has been loaded yet.")
        val stream = StreamOpener.openInputStream(context, uri)
        // A null stream becomes an IOException that names the URI.
        if (stream == null) {
            throw IOException("Problem opening input stream for $uri")
        }
        return stream
    }
}
