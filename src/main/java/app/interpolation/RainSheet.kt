/*
 * Base for a rain layer that subclasses draw through redraw and rebuildGeometry. A density or size
 * change rebuilds geometry. Becoming enabled or disabled, or becoming visible, triggers a redraw.
 * windSpeed and isPlay are plain fields with no hook.
 */
package app.interpolation

import kotlin.math.sqrt
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.GlDisplayObject

abstract class RainSheet(texture: BaseTexture) : GlDisplayObject() {
    protected var size: Int = 0
        private set

    var windSpeed: Float = 0f

    var isPlay: Boolean = false
    var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * Own copy of the visibility, so that setting an unchanged value skips both the super call and
     * the redraw.
     */
    private var visible: Boolean = true
    protected val texture: BaseTexture = texture
    var density: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            onGeometryChanged()
        }

    private fun onGeometryChanged() {
        rebuildGeometry()
    }

    fun setSize(w: Int, h: Int) {
        // The size is the box diagonal, e.g. 300 × 400 gives 500; a diagonal that stays the same
        // skips the rebuild.
        val d = sqrt((w * w + h * h).toDouble()).toInt()
        if (size == d) return
        size = d
        onGeometryChanged()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        super.setVisible(value)
        if (value) {
            invalidate()
        }
    }

    private fun invalidate() {
        redraw()
    }

    protected abstract fun redraw()
    protected abstract fun rebuildGeometry()

    companion object {
        // Rounds up to a power of two by copying the highest set bit into all lower bits, e.g. 5 →
        // 4 → 7 → 8. An exact power stays the same, so 8 returns 8.
        fun nextPowerOfTwo(value: Int): Int {
            var x = value
            x--
            x = x or (x shr 1)
            x = x or (x shr 2)
            x = x or (x shr 4)
            x = x or (x shr 8)
            x = x or (x shr 16)
            return x + 1
        }
    }
}
