/*
 * Holds bitmap pixels as an IntBuffer, one int per RGBA pixel, either loaded through
 * ByteBufferUtil or wrapping a caller's array. Each load adds width*height*4 bytes to
 * ByteBufferUtil's allocated counter, and releasing an owned bitmap subtracts the same amount and
 * frees the buffer. A null buffer marks the bitmap as released.
 */
package app.bitmap2

import android.content.res.AssetManager
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.IntBuffer
import rs.lib.android.bitmap.ByteBufferUtil

class NativeBitmap private constructor(private var intBuffer: IntBuffer?, width: Int, height: Int, owned: Boolean) : BitmapData() {

    init {
        this.width = width
        this.height = height
        this.owned = owned
    }

    override fun getBuffer(): Buffer? {
        return intBuffer
    }

    override val isReleased: Boolean
        get() = intBuffer == null

    override fun loadFromAsset(assets: AssetManager, path: String) {
        val size = intArrayOf(0, 0)
        // ByteBufferUtil fills size with width and height; the bytes are rewound and viewed as
        // ints.
        val buffer = (ByteBufferUtil.loadFromAsset(assets, path, size) as Buffer).rewind() as ByteBuffer
        intBuffer = buffer.asIntBuffer()
        width = size[0]
        height = size[1]
        // For example, 1024x512 adds 2097152 bytes to the global count.
        val memoryDelta = width * height * 4
        ByteBufferUtil.setAllocatedBytes(ByteBufferUtil.getAllocatedBytes() + memoryDelta)
    }

    override fun loadFromPath(path: String) {
        val size = intArrayOf(0, 0)
        val buffer = (ByteBufferUtil.loadFromPath(path, size) as Buffer).rewind() as ByteBuffer
        intBuffer = buffer.asIntBuffer()
        width = size[0]
        height = size[1]
        val memoryDelta = width * height * 4
        ByteBufferUtil.setAllocatedBytes(ByteBufferUtil.getAllocatedBytes() + memoryDelta)
    }

    override fun release(key: String) {
        removeKey(key)
        val buffer = intBuffer
        // The size is recomputed from width and height, so they must still hold the loaded values
        // for the counter to return to its prior total.
        if (owned && buffer != null) {
            ByteBufferUtil.releaseBuffer(buffer)
            val memoryDelta = width * height * 4
            ByteBufferUtil.setAllocatedBytes(ByteBufferUtil.getAllocatedBytes() - memoryDelta)
        }
        intBuffer = null
    }

    companion object {
        fun createEmpty(): BitmapData {
            // Registers no key and has no buffer, so it reports as released until a load fills it.
            return NativeBitmap(null, 0, 0, true)
        }

        /**
         * The caller's array is wrapped, not copied, and the bitmap is marked not owned, so
         * release only drops the reference and leaves the allocated byte count untouched.
         */
        fun fromArray(array: IntArray, width: Int, height: Int, key: String): NativeBitmap {
            addKey(key)
            val buffer = IntBuffer.wrap(array)
            return NativeBitmap(buffer, width, height, false)
        }
    }
}
