/*
 * A tooltip skin that draws a background shape at the skin's size and a pointer bitmap on its top
 * or bottom edge. Every size change, alignment change or pointer position change re-runs
 * onSizeChanged, which places the pointer and resizes the background.
 */
package rs.lib.mp.ui

import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Shape
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.ui.Tooltip.Companion.BOTTOM
import rs.lib.mp.ui.Tooltip.Companion.TOP

class TooltipSkin(
    pointer: Bitmap2
) : SizedDisplayObject() {
    private val background = Shape()

    private var align: Int = BOTTOM
    private var pointerX = Float.NaN
    val pointer: Bitmap2

    init {
        addChild(background)
        this.pointer = pointer
        addChild(pointer)
    }

    override fun onSizeChanged() {
        // Nothing is placed until a width is known.
        if(width.isNaN()) return
        when(align) {
            TOP -> {
                // TOP flips the pointer vertically and hangs it below the bottom edge, pointing
                // down; BOTTOM places it above the top edge.
                pointer.scaleY = -1f
                pointer.y = height + pointer.height
            }
            BOTTOM -> {
                pointer.scaleY = 1f
                pointer.y = -pointer.height
            }
            else -> throw Error("Unexpected align=$align")
        }
        val px = pointerX
        // pointerX is the pointer's center, clamped so the bitmap stays within the width. E.g.
        // width 100, pointer width 20: 95 clamps to 90, giving x 80; 3 clamps to 10, giving x 0.
        // NaN centers it.
        val ppx = when {
            px.isNaN() -> width / 2f - pointer.width/2f
            else -> max(min(pointerX, width - pointer.width / 2f), pointer.width / 2f) - pointer.width / 2f
        }
        pointer.x = ppx
        background.setSize(width, height)
    }

    fun setAlign(v: Int) {
        if(align == v) return
        align = v
        onSizeChanged()
    }

    fun setPointerX(v: Float) {
        pointerX = v
        onSizeChanged()
    }

    /**
     * Tints both the background and the pointer, so they match.
     */
    override fun setColor(c: Int) {
        background.color = c
        pointer.setColorLight(c)
    }

}
