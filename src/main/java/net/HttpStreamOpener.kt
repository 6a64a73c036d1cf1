package net

import android.net.Uri
import network.HttpClientProvider
import okhttp3.Request
import java.io.IOException
import java.io.InputStream

/**
 * Opens the body of an http(s) resource as a stream; the caller closes it.
 */
object HttpStreamOpener {

    /**
     * A response other than 2xx is an IOException, so callers never read an error page as
     * content.
     */
    @Throws(IOException::class)
    fun openStream(uri: Uri): InputStream? {
        val request = Request.Builder().url(uri.toString()).build()
        val response = HttpClientProvider.getClient().newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP " + response.code + " for " + uri)
        }
        return response.body?.byteStream()
    }
}
