package rs.lib.mp.pixi

/**
 * A width and height; NaN until set.
 */
data class Size(var width: Float = Float.NaN, var height: Float = Float.NaN) {
    fun copyFrom(size: Size) {
        width = size.width
        height = size.height
    }
}
