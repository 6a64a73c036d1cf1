package app.compat

import java.io.Closeable
import java.io.IOException

/**
 * Closes streams without letting a failing close throw.
 */
object IoUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // a failed close loses nothing that was read or written
        }
    }

    @JvmStatic
    fun closeSilently(closeable: Closeable?) = closeQuietly(closeable)

    @JvmStatic
    fun close(closeable: Closeable?) = closeQuietly(closeable)
}
