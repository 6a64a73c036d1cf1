/*
 * Lets a sized object set its width and height in one call.
 */
package rs.lib.mp.pixi

interface Sizeable {
    var width: Float
    var height: Float
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
