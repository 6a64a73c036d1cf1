package app.interpolation

import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.GlDisplayObject

/**
 * Base for a snow layer whose subclasses implement redraw. Each real change to mode, isEnabled,
 * density or size calls redraw at once through invalidate. Density here redraws instead of
 * rebuilding geometry. windSpeed and isPlay are plain fields with no hook.
 */
abstract class SnowSheet(texture: BaseTexture) : GlDisplayObject() {
    protected var size: Int = 0
        private set
    var windSpeed: Float = 0f
    var isPlay : Boolean = false
    val texture: BaseTexture = texture
    /**
     * RGBA colour whose array contents SnowBox overwrites in place, writing only the first three
     * entries, so the value set here alone is never redrawn.
     */
    val color = floatArrayOf(1f, 1f, 1f, 1f)
    var mode: String? = "snow"
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var density = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    fun setSize(w: Int, h: Int) {
        // Size is the diagonal of the given box, e.g. 300 × 400 gives 500.
        val d = Math.sqrt((w * w + h * h).toDouble()).toInt()
        if (size == d) return
        size = d
        invalidate()
    }

    protected fun invalidate() {
        redraw()
    }

    protected abstract fun redraw()

    companion object
}
