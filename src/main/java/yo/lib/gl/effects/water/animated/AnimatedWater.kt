package yo.lib.gl.effects.water.animated

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle

/**
 * An animated water surface within [bounds]: the water's colours at its corners ([colorSheet]:
 * 0 and 1 the back edge, 2 and 3 the front edge), the reflection above it, and its wave sheets.
 *
 * A plain stand-in for the GL water renderer: it holds the surface's state and children and draws
 * nothing itself.
 */
class AnimatedWater : DisplayObjectContainer() {
    @JvmField
    val colorSheet = IntArray(4) { 0xffffff }

    @JvmField
    val reflection = DisplayObjectContainer()

    var bounds: Rectangle? = null

    var play = false

    var waveSheet: WaveSheet? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChild(it) }
        }

    var moonWaveSheet: WaveSheet? = null
        set(value) {
            field?.let { removeChild(it) }
            field = value
            value?.let { addChild(it) }
        }

    init {
        reflection.setName("reflection_mc")
        addChild(reflection)
    }
}
