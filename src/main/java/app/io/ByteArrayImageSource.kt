/*
 * Serves the in-memory byte array as a new stream on each openStream call.
 */
package app.io

import java.io.ByteArrayInputStream
import java.io.InputStream

class ByteArrayImageSource (private val bytes: ByteArray) : StreamSource() {

    override fun openStream(): InputStream? {
        return ByteArrayInputStream(bytes)
    }
}
