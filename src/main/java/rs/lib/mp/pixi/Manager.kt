package rs.lib.mp.pixi

/**
 * The renderer's texture manager: it holds the registered textures and uploads the ones that are
 * not uploaded yet, once per frame on the GL thread.
 */
open class Manager(val renderer: RenderStage) {
    val textures = ArrayList<BaseTexture>()

    fun register(texture: BaseTexture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun unregister(texture: BaseTexture) {
        textures.remove(texture)
    }

    fun contains(texture: BaseTexture): Boolean = textures.contains(texture)

    /**
     * Uploads the textures that have not been uploaded since they were registered or since the
     * GL context was lost.
     */
    fun update() {
        for (i in textures.indices) {
            val texture = textures[i]
            if (!texture.isUploaded) texture.upload()
        }
    }

    /**
     * The GL context was lost: every texture must be uploaded again.
     */
    fun flush() {
        for (texture in textures) texture.invalidate()
    }

    /**
     * Bytes the registered textures take in GPU memory.
     */
    fun memoryUsage(): Long {
        var result = 0L
        for (texture in textures) result += texture.byteCount
        return result
    }
}
