package app.buffer

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class FloatArrayBuffer(val size: Int) : BufferWrapper() {
    /**
     * Size is in floats; 4 bytes each are allocated, e.g. 256 floats take 1024 bytes.
     */
    private val buffer: FloatBuffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    override fun getBuffer(): FloatBuffer = buffer

    fun toArray(): FloatArray {
        // Reads the whole buffer from position 0, wherever the last put left the position.
        val res = FloatArray(buffer.capacity())
        (buffer as Buffer).rewind()
        buffer.get(res)
        return res
    }

    fun put(values: FloatArray) {
        buffer.put(values)
    }

    fun put(values: FloatArray, offset: Int, count: Int) {
        (buffer as Buffer).position(0)
        // Position is reset to 0, so the write always starts at the buffer's start. count is in
        // floats, like the buffer's own put.
        buffer.put(values, offset, count)
    }
}
