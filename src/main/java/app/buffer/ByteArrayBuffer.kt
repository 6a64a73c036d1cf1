/*
 * Wraps a fixed-size direct byte buffer in native byte order; put writes from the current
 * position.
 */
package app.buffer

import java.nio.ByteBuffer
import java.nio.ByteOrder

class ByteArrayBuffer(private val size: Int) : BufferWrapper() {
    private val buffer: ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

    override fun getBuffer(): ByteBuffer = buffer

    fun put(values: ByteArray) {
        buffer.put(values)
    }
}
