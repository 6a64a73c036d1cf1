package rs.lib.mp.gl.ui

import app.landscape.core.FontStyle
import yo.lib.mp.gl.core.FontFamily
import kotlin.math.roundToInt

/**
 * The stage's shared font styles, sized for the UI scale: the plain text styles and those of the
 * clock (large or medium digits, the small am/pm marker and the date line).
 */
class UiFontStyles(scale: Float) {
    val defaultStyle = style(17f, scale)
    val smallStyle = style(15f, scale)
    val largeTimeStyle = style(36f, scale)
    val mediumTimeStyle = style(28f, scale)
    val smallTimeStyle = style(15f, scale)
    val dateStyle = style(15f, scale)

    private fun style(size: Float, scale: Float) = FontStyle(FontFamily.defaultFamily, (size * scale).roundToInt())
}
