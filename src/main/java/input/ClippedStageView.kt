/*
 * Clips its content to its bounds and draws an overlay object through an inner GL child whose y
 * scale is -0.5, which flips the overlay vertically at half height. setOffset shifts that child by
 * y = -offset × scaleY, so an offset of 100 gives y = 50. The background quad is resized on each
 * layout, and its vertex alpha runs from 0.4 on vertices 0 and 1 to 1 on vertices 2 and 3.
 */
package input

import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Quad
import rs.lib.mp.color.ColorUtil

class ClippedStageView: ValidatedBox()  {

    private var overlay: DisplayObject? = null
    private var offset = 0f
    private val renderChild = RenderChild()
    private val background = Quad()

    init {
        setClipToBounds(true)
        renderChild.scaleY = -0.5f
        addChild(renderChild)
        addChild(background)
        background.setVertexColor(0, ColorUtil.withAlpha(0, 0.4f))
        background.setVertexColor(1, ColorUtil.withAlpha(0, 0.4f))
        background.setVertexColor(2, ColorUtil.withAlpha(0, 1f))
        background.setVertexColor(3, ColorUtil.withAlpha(0, 1f))
    }

    fun setOffset(value: Float) {
        if (offset == value) return
        offset = value
        renderChild.y = -offset * renderChild.scaleY
    }

    fun setOverlay(value: DisplayObject?) {
        overlay = value
    }

    override fun doLayout() {
        background.width = width
        background.height = height
    }

    private inner class RenderChild: GlDisplayObject() {

        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
            with(stage!!.renderer) {
                this.viewMatrix = worldTransform
                this.clipRect = worldClipRect
                // The overlay is drawn with this child's world transform and clip rect. Both are
                // cleared afterwards so they do not carry over to later draws.
                overlay?.let { drawObject(it) }
                this.viewMatrix = null
                this.clipRect = null
            }
        }
    }
}
