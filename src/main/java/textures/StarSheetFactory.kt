package textures

import rs.lib.mp.pixi.BaseTexture
import sky.stars.StarSheet

/**
 * Makes the sky's star sheet from the stars texture.
 */
object StarSheetFactory {
    fun createStarSheet(texture: BaseTexture): StarSheet {
        return PlainStarSheet(texture)
    }

    /**
     * A plain stand-in for the GL star renderer: it keeps the sheet's state (size, frame, play)
     * and draws nothing.
     */
    private class PlainStarSheet(texture: BaseTexture) : StarSheet(texture) {
        override fun onSheetUpdate() {
        }

        override fun doValidate() {
        }

        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
        }
    }
}
