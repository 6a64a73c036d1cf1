package yo.lib.mp.gl.landscape.parts

/**
 * The ground nearest to the viewer. It may keep a season of its own (setSeason) for its look,
 * and sit verticalOffset vector units lower than its place (higher, when negative).
 */
open class ForegroundPart @JvmOverloads constructor(
    path: String?,
    nearDistance: Float = Float.NaN,
    farDistance: Float = Float.NaN,
) : GroundPart(path, nearDistance, farDistance) {
    /**
     * The name of the foreground's art, e.g. "landscape/foreground/burdocks".
     */
    @JvmField
    var vectorName: String? = null

    private var verticalOffset = 0f
    private var fixedSeasonId: String? = null

    fun setVerticalOffset(value: Float) {
        verticalOffset = value
    }

    fun setSeason(seasonId: String) {
        fixedSeasonId = seasonId
        if (isAttached) doUpdate()
    }

    override fun requestSeasonId(): String? = fixedSeasonId ?: super.requestSeasonId()

    /**
     * The offset is added to the place the display object was found or created at; detaching puts
     * it back there.
     */
    override fun doAttach() {
        super.doAttach()
        val ob = dob ?: return
        ob.y += verticalOffset * vectorScale
    }
}
