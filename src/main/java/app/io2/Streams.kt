package app.io2

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies all bytes until read returns -1 and returns the count; neither stream is closed.
 */
public fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

public fun InputStream.readBytes(): ByteArray {
    // available() only sizes the initial capacity; the output grows to hold every byte read.
    val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
