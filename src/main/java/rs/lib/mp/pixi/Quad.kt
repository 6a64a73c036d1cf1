package rs.lib.mp.pixi

/**
 * A solid colored rectangle drawn by the batch renderer, with one color per corner. The corners
 * are 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
 */
open class Quad : DisplayObject(), Sizeable {
    /**
     * x, y of each corner; set from the size.
     */
    val corners = FloatArray(8)

    /**
     * R, G, B, A (0..1) of each corner.
     */
    val colors = FloatArray(16) { 1f }

    /**
     * A quad has no texture.
     */
    val nativeId = -1
    var blendMode = 0

    private var quadWidth = 0f
    private var quadHeight = 0f
    private var quadColor = 0xffffff

    override var width: Float
        get() = quadWidth
        set(value) = setSize(value, quadHeight)

    override var height: Float
        get() = quadHeight
        set(value) = setSize(quadWidth, value)

    override fun setSize(width: Float, height: Float) {
        quadWidth = width
        quadHeight = height
        corners[2] = width
        corners[4] = width
        corners[5] = height
        corners[7] = height
    }

    /**
     * The RGB of every corner; their alpha is left as it is.
     */
    override fun getColor(): Int = quadColor

    override fun setColor(value: Int) {
        quadColor = value
        for (i in 0 until 4) {
            colors[i * 4] = ((value shr 16) and 0xff) / 255f
            colors[i * 4 + 1] = ((value shr 8) and 0xff) / 255f
            colors[i * 4 + 2] = (value and 0xff) / 255f
        }
    }

    /**
     * argb is 0xAARRGGBB: the corner takes its alpha too.
     */
    fun setVertexColor(index: Int, argb: Int) {
        val n = index * 4
        colors[n] = ((argb shr 16) and 0xff) / 255f
        colors[n + 1] = ((argb shr 8) and 0xff) / 255f
        colors[n + 2] = (argb and 0xff) / 255f
        colors[n + 3] = ((argb ushr 24) and 0xff) / 255f
    }

    override fun wantHitTest(): Boolean = true

    /**
     * Without a hit rectangle the quad's own area counts; edges are excluded.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        return x > 0f && x < quadWidth && y > 0f && y < quadHeight
    }
}
