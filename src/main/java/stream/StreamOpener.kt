/*
 * Opens an InputStream for a URI according to its scheme. File paths and scheme-less URIs go
 * through FileInputStream, content URIs through the ContentResolver, and http or https through
 * HttpStreamOpener. openInputStreamOrNull wraps this so that any throwable is logged and the
 * result is null.
 */
package stream

import android.content.Context
import android.net.Uri
import app.core.CrashReporter
import app.core.Logger
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import net.HttpStreamOpener

class StreamOpener(private val context: Context) {
    /**
     * Instance form of openInputStream, bound to the held context.
     */
    fun openStream(uri: Uri) = openInputStream(context, uri)

    companion object {
        // Any scheme other than file, content, http or https throws IOException. Security and
        // argument failures on content URIs also become IOException.
        fun openInputStream(context: Context, uri: Uri): InputStream? {
            val scheme = uri.scheme
            // A URI with no scheme is treated as a bare file path.
            if (scheme == null) {
                Logger.debug("InputStreamHelper", "getInputStream: uri scheme null!!!")
                return FileInputStream(uri.path)
            }

            when (scheme) {
                "file" -> return FileInputStream(uri.path)
                "content" ->
                    try {
                        return context.contentResolver.openInputStream(uri)
                    } catch (e: SecurityException) {
                        Logger.debug("InputStreamHelper", "getInputStream: error opening stream: $e")
                        e.printStackTrace()
                        throw IOException(e)
                    } catch (e: IllegalStateException) {
                        // The failure is reported, then the same URI is handed to HttpStreamOpener
                        // as a fallback.
                        CrashReporter.recordException(e)
                        return HttpStreamOpener.openStream(uri)
                    } catch (e: IllegalArgumentException) {
                        throw IOException(e)
                    }

                "http", "https" -> return HttpStreamOpener.openStream(uri)
            }

            Logger.debug("InputStreamHelper", "getInputStream: unsupported scheme ${uri.scheme}")
            throw IOException("getInputStream: unsupported scheme ${uri.scheme}")
        }

        fun openInputStreamOrNull(context: Context, uri: Uri): InputStream? {
            var stream: InputStream? = null
            try {
                stream = openInputStream(context, uri)
            } catch (t: Throwable) {
                Logger.logException(t)
            }

            return stream
        }
    }
}
