package app.factory

import app.interpolation.RainSheet
import app.interpolation.SnowSheet
import rs.lib.mp.pixi.BaseTexture

/**
 * Makes the rain and snow sheets from their textures.
 */
object SheetFactory {
    fun createRainSheet(texture: BaseTexture): RainSheet {
        return PlainRainSheet(texture)
    }

    fun createSnowSheet(texture: BaseTexture): SnowSheet {
        return PlainSnowSheet(texture)
    }

    /**
     * A plain stand-in for the GL rain renderer: it keeps the sheet's state (size, density, wind,
     * play) and draws nothing.
     */
    private class PlainRainSheet(texture: BaseTexture) : RainSheet(texture) {
        override fun redraw() {
        }

        override fun rebuildGeometry() {
        }

        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
        }
    }

    /**
     * A plain stand-in for the GL snow renderer: it keeps the sheet's state (size, density, mode,
     * colour, wind, play) and draws nothing.
     */
    private class PlainSnowSheet(texture: BaseTexture) : SnowSheet(texture) {
        override fun redraw() {
        }

        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
        }
    }
}
