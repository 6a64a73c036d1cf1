/*
 * Builds a flat coloured rectangle that serves as a visible marker, sized from vectorWidth and
 * vectorHeight times the part's vector scale.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class MarkPart(path: String) : LandscapePart(path) {

    var vectorWidth = 20f
    var vectorHeight = 8f
    var color = 0x328fe1

    override fun doCreateDob(): DisplayObject {
        val scale = vectorScale
        val result = ColorRect()
        result.name = "pin"
        result.setColor(color)
        result.setSize(vectorWidth * scale, vectorHeight * scale)
        result.pivotX = 0f
        // The pivot sits on the bottom-left corner, so the part's position marks the rect's base
        // edge rather than its top.
        result.pivotY = result.height
        return result
    }
}
