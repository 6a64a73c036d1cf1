package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Quad

/**
 * The ground of the landscape's art, reaching from nearDistance to farDistance meters away: it
 * takes the atmosphere's tint for the middle of that span, and snow in winter. Without art on
 * stage it shows a plain band across the bottom of the view. An extended ground is stretched
 * across the whole width of the view when its art is narrower.
 */
open class GroundPart @JvmOverloads constructor(
    path: String?,
    nearDistance: Float = Float.NaN,
    farDistance: Float = Float.NaN,
) : DistancePart(path, if (nearDistance.isNaN()) farDistance else if (farDistance.isNaN()) nearDistance else (nearDistance + farDistance) / 2f) {
    @JvmField
    var isExtended = false

    init {
        snowInWinter = true
    }

    override fun doCreateDob(): DisplayObject {
        // Placeholder art: one plain band, the lowest fifth of the view, in a clip as the art's
        // ground is (the seaside's egg hides in it).
        val quad = Quad()
        val width = view.width.toFloat()
        val height = view.height / 5f
        quad.setSize(width, height)
        quad.y = view.height - height
        quad.setColor(0x6a8f4e)
        val clip = DisplayObjectContainer()
        clip.addChild(quad)
        return clip
    }

    override fun doLayout() {
        val ob = dob ?: return
        if (!isExtended) return
        ob.scaleX = 1f
        val width = DisplayUtil.getWidthOf(ob)
        val viewWidth = view.width
        if (width > 0f && viewWidth > 0 && width < viewWidth) ob.scaleX = viewWidth / width
    }
}
