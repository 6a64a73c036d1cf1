package app.buffer

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class FloatArrayBufferTest {

    @Test
    fun partialPutWritesCountFloatsFromTheStart() {
        val buffer = FloatArrayBuffer(4)
        buffer.put(floatArrayOf(9f, 9f, 9f, 9f))
        // a batch of 2 floats taken from offset 1 lands at the buffer's start
        buffer.put(floatArrayOf(0f, 1f, 2f, 3f, 4f, 5f), 1, 2)
        buffer.setPosition(0)
        assertArrayEquals(floatArrayOf(1f, 2f, 9f, 9f), buffer.toArray(), 0f)
    }
}
