/*
 * Pairs a BaseTexture with the rectangle it covers. Without an explicit frame, the frame tracks
 * the texture's full current size.
 */
package rs.lib.mp.pixi

class TextureRegion {
    val frame: Rectangle
    val texture: BaseTexture

    constructor(texture: BaseTexture, frame: Rectangle) {
        this.texture = texture
        this.frame = frame
    }

    constructor(texture: BaseTexture) {
        this.texture = texture
        this.frame = TextureBoundsFrame(texture)
    }

    /**
     * Width and height are read from the texture on each call and the setters are ignored, so the
     * frame follows texture resizes.
     */
    private class TextureBoundsFrame(private val texture: BaseTexture):
        Rectangle() {
        override fun getWidth(): Float {
            return texture.width.toFloat()
        }

        override fun getHeight(): Float {
            return texture.height.toFloat()
        }

        override fun setWidth(value: Float) {
        }

        override fun setHeight(value: Float) {
        }
    }
}
