package yo.valdero.core.editor

import rs.lib.mp.pixi.Point

/**
 * The photo editor's frame around the edited photo, in pixels: the frame's width on the left, top
 * and right, the strip left at the bottom (for the screen's button), and the whole view's size.
 */
class EditorLayout(val frameWidth: Int, val bottomHeight: Int, val viewSize: Point)
