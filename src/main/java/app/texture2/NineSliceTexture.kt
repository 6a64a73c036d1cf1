/*
 * Cuts one texture region into a 3x3 grid of sub-regions around a center rectangle, for drawing a
 * frame that stretches in the middle and keeps its edges. The grid is given in the texture's
 * scaled units and divided by the texture scale. The margins left of, above, right of and below it
 * then set the sizes of the outer rows and columns.
 */
package app.texture2

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class NineSliceTexture(val subTexture: TextureRegion, grid: Rectangle) {

    val topLeft             : TextureRegion
    val topCenter           : TextureRegion
    val topRight            : TextureRegion
    val middleLeft          : TextureRegion
    val middleCenter        : TextureRegion
    val middleRight         : TextureRegion
    val bottomLeft          : TextureRegion
    val bottomCenter        : TextureRegion
    val bottomRight         : TextureRegion
    private val normalizedGrid: Rectangle

    init {

        // Copied so that dividing by scale leaves the caller's rectangle unchanged.
        normalizedGrid = Rectangle(grid.x, grid.y, grid.width, grid.height)

        val scale = subTexture.texture.scale

        normalizedGrid.x = normalizedGrid.x / scale
        normalizedGrid.y = normalizedGrid.y / scale
        normalizedGrid.width = normalizedGrid.width / scale
        normalizedGrid.height = normalizedGrid.height / scale

        val frame = subTexture.frame
        val texture = subTexture.texture
        val frameX = frame.x
        val frameY = frame.y
        val frameW = frame.width
        val frameH = frame.height

        val marginLeft = normalizedGrid.x
        val marginTop = normalizedGrid.y
        val width = normalizedGrid.width
        val height = normalizedGrid.height

        // Example: with scale 1, frame 100x60 and grid (20, 10, 60, 40), marginRight is 100 - 80 =
        // 20 and marginBottom is 60 - 50 = 10, so the nine pieces tile the frame exactly.
        val marginRight = frameW - (marginLeft + width)
        val marginBottom = frameH - (marginTop + height)

        topLeft = (TextureRegion(texture, (Rectangle(frameX, frameY, marginLeft, marginTop))))
        topCenter = (TextureRegion(texture, (Rectangle(frameX + marginLeft, frameY, width, marginTop))))
        topRight = (TextureRegion(texture, (Rectangle(frameX + marginLeft + width, frameY, marginRight, marginTop))))

        middleLeft = (TextureRegion(texture, (Rectangle(frameX, frameY + marginTop, marginLeft, height))))
        middleCenter = (TextureRegion(texture, (Rectangle(frameX + marginLeft, frameY + marginTop, width, height))))
        middleRight = (TextureRegion(texture, (Rectangle(frameX + marginLeft + width, frameY + marginTop, marginRight, height))))

        bottomLeft = (TextureRegion(texture, (Rectangle(frameX, frameY + marginTop + height, marginLeft, marginBottom))))
        bottomCenter = (TextureRegion(texture, (Rectangle(frameX + marginLeft, frameY + marginTop + height, width, marginBottom))))
        bottomRight = (TextureRegion(texture, (Rectangle(frameX + marginLeft + width, frameY + marginTop + height, marginRight, marginBottom))))
    }

    /**
     * Returns the grid already divided by scale, not the rectangle passed in.
     */
    val grid: Rectangle
        get() = normalizedGrid

}
