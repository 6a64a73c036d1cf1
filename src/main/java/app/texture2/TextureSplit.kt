/*
 * Splits a texture region into three strips along one axis: a first part of the given size, a
 * spacing part, and the rest. Size and spacing are divided by the texture scale before use, and
 * the public size keeps that divided value.
 */
package app.texture2

import rs.lib.mp.pixi.TextureRegion

class TextureSplit(val subTexture: TextureRegion, initialSize: Float, initialSpacing: Float, val direction: String = "horizontal") {

    var size = initialSize
        private set
    private var spacing = initialSpacing


    var firstPart: TextureRegion? = null
        private set
    var lastPart: TextureRegion? = null
        private set
    var middlePart: TextureRegion? = null
        private set
    var remainder = 0f
        private set

    init {
        val scale = subTexture.texture.scale
        size = size / scale
        spacing = spacing / scale

        val frame = subTexture.frame
        val texture = subTexture.texture
        val frameX = frame.x
        val frameY = frame.y
        val frameW = frame.width
        val frameH = frame.height

        // Any direction other than "horizontal" or "vertical" leaves all parts null and remainder
        // 0.
        when (direction) {
            "horizontal" -> {
                val partFrame = rs.lib.mp.pixi.Rectangle(frameX, frameY, size, frameH)
                firstPart = TextureRegion(texture, partFrame)
                val spacingFrame = rs.lib.mp.pixi.Rectangle(frameX + size, frameY, spacing, frameH)
                middlePart = TextureRegion(texture, spacingFrame)
                // Example: frame width 100, size 30 and spacing 10 at scale 1 give a first part
                // over 0..30, a middle part over 30..40, and a last part and remainder of 60.
                remainder = frameW - (size + spacing)
                val lastFrame = rs.lib.mp.pixi.Rectangle(frameX + size + spacing, frameY, frameW - (size + spacing), frameH)
                lastPart = TextureRegion(texture, lastFrame)
            }

            "vertical" -> {
                val partFrame = rs.lib.mp.pixi.Rectangle(frameX, frameY, frameW, size)
                firstPart = TextureRegion(texture, partFrame)
                val spacingFrame = rs.lib.mp.pixi.Rectangle(frameX, frameY + size, frameW, spacing)
                middlePart = TextureRegion(texture, spacingFrame)
                remainder = frameH - (size + spacing)
                val lastFrame = rs.lib.mp.pixi.Rectangle(frameX, frameY + size + spacing, frameW, frameH - (size + spacing))
                lastPart = TextureRegion(texture, lastFrame)
            }
        }
    }

    companion object {
    }

}
