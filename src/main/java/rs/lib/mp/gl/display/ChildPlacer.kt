/*
 * Inserts dob into target just ahead of beforeChild, or appends it at the end when beforeChild is
 * null or not among target's children.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ChildPlacer(
    private val target: DisplayObjectContainer,
    private val beforeChild: DisplayObject? = null
) {
    fun addChildBefore(dob: DisplayObject) {
        val beforeIndex = if (beforeChild != null) target.children.indexOf(beforeChild) else -1
        if (beforeIndex == -1) {
            target.addChild(dob)
            return
        }
        target.addChildAt(dob, beforeIndex)
    }
}
