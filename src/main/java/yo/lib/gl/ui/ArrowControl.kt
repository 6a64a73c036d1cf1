/*
 * Square control whose side is the image's larger dimension. It shows the image centred and
 * rotates it about its centre to point in a given direction.
 */
package yo.lib.gl.ui

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap2

class ArrowControl(val image: Bitmap2) : UiControl() {

    init {
        val side = Math.max(image.width, image.height).toFloat()
        setSize(side, side)
        // The pivot is divided by scale because it is in the image's unscaled units. A width of 40
        // at scaleX 2 gives a pivot of 10.
        image.pivotX = Math.floor((image.width / 2f / image.scaleX).toDouble()).toFloat()
        image.pivotY = Math.floor((image.height / 2f / image.scaleY).toDouble()).toFloat()
        image.x = Math.floor(side / 2.0).toFloat()
        image.y = Math.floor(side / 2.0).toFloat()
        addChild(image)
    }

    fun setDirection(value: Float) {
        // Adding π turns the image half a turn from the given angle.
        image.rotation = (value + Math.PI).toFloat()
    }
}
