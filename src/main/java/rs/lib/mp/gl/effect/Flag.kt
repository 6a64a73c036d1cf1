package rs.lib.mp.gl.effect

import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureRegion

/**
 * A flag cloth showing its texture, lit by the ambient colour. A plain stand-in for the GL flag
 * renderer (the waving cloth): the texture is shown flat at the flag's size, and it does not wave.
 */
class Flag(texture: BaseTexture) : Bitmap2(TextureRegion(texture)) {
    private val ambientCt = ColorTransforms.create()

    fun setSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }

    /**
     * The ambient colour (0xRRGGBB) multiplies the cloth's colours.
     */
    fun setAmbientColor(color: Int) {
        ColorTransforms.setTint(ambientCt, color)
        for (i in 0 until 4) setVertexColor(i, ambientCt)
    }
}
