package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.DisplayUtil

/**
 * The ground nearest to the viewer. An extended foreground is stretched across the whole width
 * of the view when its art is narrower.
 */
open class ForegroundPart @JvmOverloads constructor(
    path: String?,
    nearDistance: Float = Float.NaN,
    farDistance: Float = Float.NaN,
) : GroundPart(path, nearDistance, farDistance) {
    @JvmField
    var isExtended = false

    override fun doLayout() {
        val ob = dob ?: return
        if (!isExtended) return
        ob.scaleX = 1f
        val width = DisplayUtil.getWidthOf(ob)
        val viewWidth = view.width
        if (width > 0f && viewWidth > 0 && width < viewWidth) ob.scaleX = viewWidth / width
    }
}
