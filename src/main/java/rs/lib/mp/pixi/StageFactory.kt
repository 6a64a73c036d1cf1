package rs.lib.mp.pixi

import app.buffer.ByteArrayBuffer
import app.texture.MipmapTexture

object StageFactory {
    /**
     * Only forwards its arguments to MipmapTexture; the Int texture is passed through unchanged.
     */
    fun createStage(manager: Manager, texture: Int, x: Int, y: Int, width: Int, height: Int): BaseTexture {
        return MipmapTexture(manager, texture, x, y, width, height)
    }

    fun createStageFromData(manager: Manager, flipY: Int, width: Int, height: Int, mpData: ByteArrayBuffer, compressionType: Int): BaseTexture {
        // The argument order differs from createStage, and flipY comes second here.
        return MipmapTexture(manager, flipY, width, height, mpData, compressionType)
    }
}
