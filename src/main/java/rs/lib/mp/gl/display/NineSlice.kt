/*
 * Draws a texture as a nine-slice box from nine bitmaps: corners keep their size, edge pieces
 * stretch along one axis and the centre piece stretches along both. The init block adds all nine
 * as children and scales the source frame and grid by scaleFactor into baseWidth, baseHeight and
 * margins. onSizeChanged then places and scales every piece from those three values whenever the
 * size changes. The replace methods swap a corner for a bitmap of the centre texture.
 */
package rs.lib.mp.gl.display

import app.texture2.NineSliceTexture
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SizedDisplayObject

class NineSlice(
    textures: NineSliceTexture,
    private val scaleFactor: Float = 1f
) : SizedDisplayObject() {

    /**
     * Corner fields are var because the replace methods swap them for new bitmaps.
     */
    private var topLeft: DisplayObjectContainer = Bitmap2(textures.topLeft)
    private val topCenter: DisplayObjectContainer = Bitmap2(textures.topCenter)
    private var topRight: DisplayObjectContainer = Bitmap2(textures.topRight)

    private val middleLeft: DisplayObjectContainer = Bitmap2(textures.middleLeft)
    private val middleCenter: DisplayObjectContainer = Bitmap2(textures.middleCenter)
    private val middleRight: DisplayObjectContainer = Bitmap2(textures.middleRight)

    private var bottomLeft: DisplayObjectContainer = Bitmap2(textures.bottomLeft)
    private val bottomCenter: DisplayObjectContainer = Bitmap2(textures.bottomCenter)
    private var bottomRight: DisplayObjectContainer = Bitmap2(textures.bottomRight)

    /**
     * Scaled grid: x and y are the left and top border sizes, width and height the stretchable
     * centre span of the scaled source.
     */
    private val margins: Rectangle
    private val baseWidth: Float
    private val baseHeight: Float

    init {
        middleCenter.name = "middleCenter"
        val frame = textures.subTexture.frame
        baseWidth = frame.width * scaleFactor
        baseHeight = frame.height * scaleFactor
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)

        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)

        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        val sourceGrid = textures.grid
        margins = Rectangle(
            sourceGrid.x * scaleFactor,
            sourceGrid.y * scaleFactor,
            sourceGrid.width * scaleFactor,
            sourceGrid.height * scaleFactor
        )
    }

    /**
     * Worked example with a 30 by 30 frame, grid (10, 10, 10, 10), scaleFactor 1 and width 100: w
     * = 100 - (30 - 10) = 80, mxs = 80 / 10 = 8, mrx = 30 - 20 = 10, so the centre column starts
     * at x 10 with an 8 times stretch and the right column starts at x 90.
     */
    override fun onSizeChanged() {
        val m = margins
        val w = width - (baseWidth - m.width)
        val h = height - (baseHeight - m.height)

        // margins width and height must be nonzero, since they divide here.
        val mxs = w / m.width
        val mys = h / m.height
        // Width of the right border column, what is left of baseWidth after the left border and
        // the centre span.
        val mrx = baseWidth - (m.x + m.width)

        //top left
        topLeft.apply {
            // Top-left gets only a scale; its position is not set here.
            scaleX = 1f * scaleFactor
            scaleY = 1f * scaleFactor
        }

        //top center
        topCenter.apply {
            x = m.x
            scaleX = mxs * scaleFactor
            scaleY = 1f * scaleFactor
        }

        //top right
        topRight.apply {
            x = this@NineSlice.width - mrx
            scaleX = 1f * scaleFactor
            scaleY = 1f * scaleFactor
        }

        //middle left
        middleLeft.apply {
            y = m.y
            scaleX = 1f * scaleFactor
            scaleY = mys * scaleFactor
        }

        //middle center
        middleCenter.apply {
            x = m.x
            y = m.y
            scaleX = mxs * scaleFactor
            scaleY = mys * scaleFactor
        }

        //middle right
        middleRight.apply {
            x = this@NineSlice.width - mrx
            y = m.y
            scaleX = 1f * scaleFactor
            scaleY = mys * scaleFactor
        }

        //bottom left
        val bottomRowPositionY = (height - (baseHeight - (m.y + m.height)))
        bottomLeft.apply {
            x = 0f
            y = bottomRowPositionY
            scaleX = 1f * scaleFactor
            scaleY = 1f * scaleFactor
        }

        //bottom center
        bottomCenter.apply {
            y = bottomRowPositionY
            x = m.x
            scaleX = mxs * scaleFactor
            scaleY = 1f * scaleFactor
        }

        //bottom right
        bottomRight.apply {
            x = this@NineSlice.width - mrx
            y = bottomRowPositionY
            scaleX = 1f * scaleFactor
            scaleY = 1f * scaleFactor
        }
    }

    /**
     * Swaps the corner for a bitmap of the centre texture, sized to the old corner's texture
     * frame. It is re-added last in the child list, and the next onSizeChanged places and scales
     * it because the field now holds the new bitmap. The casts hold because every piece is built
     * as a Bitmap2.
     */
    fun replaceBottomLeft() {
        val texture = (bottomLeft as Bitmap2).requireTexture()
        val frame = texture.frame
        removeChild(bottomLeft)
        bottomLeft = Bitmap2((middleCenter as Bitmap2).requireTexture()).apply {
            setSize(frame.width, frame.height)
        }
        addChild(bottomLeft)
    }

    /**
     * Same swap as replaceBottomLeft, for the top-left corner.
     */
    fun replaceTopLeft() {
        val texture = (topLeft as Bitmap2).requireTexture()
        val frame = texture.frame
        removeChild(topLeft)
        topLeft = Bitmap2((middleCenter as Bitmap2).requireTexture()).apply {
            setSize(frame.width, frame.height)
        }
        addChild(topLeft)
    }

    /**
     * Same swap as replaceBottomLeft, for the top-right corner.
     */
    fun replaceTopRight() {
        val texture = (topRight as Bitmap2).requireTexture()
        val frame = texture.frame
        removeChild(topRight)
        topRight = Bitmap2((middleCenter as Bitmap2).requireTexture()).apply {
            setSize(frame.width, frame.height)
        }
        addChild(topRight)
    }
}
