package rs.lib.mp.pixi

import app.buffer.ByteArrayBuffer
import app.texture.MipmapTexture

object TextureFactory {
    /**
     * Only forwards its arguments to MipmapTexture.
     */
    fun createTexture(manager: Manager, width: Int, height: Int, channelCount: Int, filter: Int, unpackAlignment: Int): BaseTexture {
        return MipmapTexture(manager, width, height, channelCount, filter, unpackAlignment)
    }

    fun createTextureFromData(manager: Manager, width: Int, height: Int, channelCount: Int, mpData: ByteArrayBuffer, filter: Int): BaseTexture {
        // The argument order differs from createTexture: the data comes before the filter here.
        return MipmapTexture(manager, width, height, channelCount, mpData, filter)
    }
}
