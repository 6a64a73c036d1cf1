/*
 * Holds a direct, native-order ShortBuffer of size shorts that GlWrapper reads through getBuffer.
 */
package app.buffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

class ShortBufferHolder(private val size: Int) : BufferWrapper() {

    private val buffer: ShortBuffer

    init {
        buffer = ByteBuffer.allocateDirect(size * Short.SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer()
    }

    override fun getBuffer(): ShortBuffer = buffer

    fun getSize(): Int = size

    /**
     * Rewinds first, so it copies all capacity shorts whatever the position is.
     */
    fun toShortArray(): ShortArray {
        val data = ShortArray(getBuffer().capacity())
        getBuffer().rewind()
        getBuffer().get(data)
        return data
    }

    fun put(data: ShortArray) {
        getBuffer().put(data)
    }
}
