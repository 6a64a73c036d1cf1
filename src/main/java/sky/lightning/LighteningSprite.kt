/*
 * Container holding one lightning bitmap, so the box can position and scale it.
 */
package sky.lightning

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer

class LighteningSprite (val body: Bitmap2) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
