/*
 * Holds a late-initialized Bitmap2 image and an epsilon that defaults to 0.001.
 */
package app.soccer

import rs.lib.mp.pixi.Bitmap2

class BallImageHolder {
    lateinit var image: Bitmap2
    var epsilon = 0.001f
}
