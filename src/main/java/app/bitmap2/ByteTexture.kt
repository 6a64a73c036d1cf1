/*
 * Wraps a caller's byte array as the pixel buffer of a one-channel bitmap. fromBytes registers the
 * name as a key and builds the texture. getBuffer hands out the wrapped bytes until release drops
 * them and removes the key. Loading from an asset or a path always throws.
 */
package app.bitmap2

import android.content.res.AssetManager
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * A bitmap of one byte a pixel (one channel, such as a depth map), made from a byte array.
 */
class ByteTexture private constructor(private var byteBuffer: ByteBuffer?, width: Int, height: Int, format: PixelFormat) : BitmapData() {

    init {
        this.width = width
        this.height = height
        colorFormat = format
    }

    override fun getBuffer(): Buffer? {
        return byteBuffer
    }

    override val isReleased: Boolean
        get() = byteBuffer == null

    override fun loadFromAsset(assets: AssetManager, fileName: String) {
        throw UnsupportedOperationException("a byte texture is made from bytes")
    }

    override fun loadFromPath(path: String) {
        throw UnsupportedOperationException("a byte texture is made from bytes")
    }

    /**
     * After this, isReleased is true and getBuffer returns null.
     */
    override fun release(key: String) {
        removeKey(key)
        byteBuffer = null
    }

    companion object {
        /**
         * A null name or null data throws IllegalStateException, and the name is registered before
         * the data is checked.
         */
        fun fromBytes(data: ByteArray?, width: Int, height: Int, format: PixelFormat, name: String?): ByteTexture {
            addKey(checkNotNull(name))
            return ByteTexture(ByteBuffer.wrap(checkNotNull(data)), width, height, format)
        }
    }
}
