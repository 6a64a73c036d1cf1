/*
 * Stacks a back and a front object, sizes both to this box on layout and passes pressed state to
 * whichever is Pressable.
 */
package yo.lib.gl.ui.forecastPanel

import rs.lib.mp.gl.display.ValidatedBox
import rs.lib.mp.gl.ui.Pressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class DayTileSkin(private val front: DisplayObject, private val back: DisplayObject) : ValidatedBox(), Pressable {

    init {
        // Back goes first so front draws over it.
        addChild(back)
        addChild(front)
    }

    override fun doLayout() {
        DisplayUtil.setSizeOf(back, width, height)
        DisplayUtil.setSizeOf(front, width, height)
    }

    override fun setPressed(pressed: Boolean) {
        (front as? Pressable)?.setPressed(pressed)
        (back as? Pressable)?.setPressed(pressed)
    }
}
