package yo.lib.mp.gl.landscape.core

import app.buffer.DepthScaler
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import sky2.ClassicSkyActor
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * One view of a landscape: the part under the landscape's "views" container that holds the sky
 * and the land parts, with the view's size in pixels, its depth projector, the vector scale of
 * the parts' art and the parallax that the location shift gives each distance.
 */
open class LandscapeView(landscape: Landscape) : LandscapePart(landscape, "view") {
    @JvmField
    val changeEvent = Signal<Event2>()

    /**
     * The sky, drawn first, then the land parts over it.
     */
    @JvmField
    val sky = ClassicSkyActor()

    @JvmField
    val parts = LandLandscape()

    val landLandscape: LandLandscape
        get() = parts

    private val onLocationShiftChange = Signal<Any>()
    private val locationShift = Point2()
    private val parallaxOffset = Point2()
    private var _projector: DepthScaler? = null
    private var _width = -1
    private var _height = -1
    private var _vectorScale = 1f
    private var vectorWidth = Float.NaN
    private var vectorHeight = Float.NaN

    /**
     * The distance, in meters, at which a part moves by the whole location shift; nearer parts
     * move more, farther parts less.
     */
    private var scrollDistance = Float.NaN
    private var depth = Float.NaN
    private var wantSky = true

    init {
        add(sky)
        add(parts)
    }

    val width: Int
        get() = _width

    val height: Int
        get() = _height

    /**
     * A view is ready once it has a size and a projector.
     */
    val isReady: Boolean
        get() = _width > 0 && _height > 0 && hasProjector()

    val isSkyVisible: Boolean
        get() = wantSky

    var projector: DepthScaler
        get() = checkNotNull(_projector)
        set(value) {
            _projector = value
            changeEvent.dispatch(null)
        }

    fun hasProjector(): Boolean {
        return _projector != null
    }

    override val vectorScale: Float
        get() = _vectorScale

    fun setVectorScale(value: Float) {
        _vectorScale = value
    }

    fun setVectorSize(width: Float, height: Float) {
        vectorWidth = width
        vectorHeight = height
    }

    fun setScrollDistance(value: Float) {
        scrollDistance = value
    }

    fun setDepth(value: Float) {
        depth = value
    }

    fun setWantSky(value: Boolean) {
        wantSky = value
        sky.setVisible(value)
    }

    fun setWidth(value: Int) {
        if (_width == value) return
        _width = value
        onSizeChanged()
        changeEvent.dispatch(null)
    }

    fun setHeight(value: Int) {
        if (_height == value) return
        _height = value
        onSizeChanged()
        changeEvent.dispatch(null)
    }

    fun getLandscapeInfo(): LandscapeInfo {
        return landscape.requireInfo()
    }

    fun getLocationShift(): Point2 {
        return locationShift
    }

    fun getOnLocationShiftChange(): Signal<Any> {
        return onLocationShiftChange
    }

    /**
     * The shift of a part at the given distance: the location shift scaled by the scroll distance
     * over the distance, e.g. a shift of 10 px, scroll distance 500 and distance 250 give 20 px.
     * Without a distance or a scroll distance there is no parallax.
     */
    fun getParallaxOffset(distance: Float): Point2 {
        if (distance.isNaN() || scrollDistance.isNaN() || distance == 0f) {
            parallaxOffset.x = 0f
            parallaxOffset.y = 0f
            return parallaxOffset
        }
        val k = scrollDistance / distance
        parallaxOffset.x = locationShift.x * k
        parallaxOffset.y = locationShift.y * k
        return parallaxOffset
    }

    /**
     * The scale of the view's content for the landscape's viewport; the given scale fits the
     * view's height to the viewport's.
     */
    protected open fun getLayoutScale(width: Float, height: Float, scale: Float): Float {
        return scale
    }

    protected open fun onSizeChanged() {
    }

    /**
     * Without its own size the view takes the viewport's; with one, its content is scaled to the
     * viewport.
     */
    override fun doLayout() {
        val viewportWidth = landscape.getViewportWidth()
        val viewportHeight = landscape.getViewportHeight()
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        if (_width <= 0 || _height <= 0) {
            setWidth(viewportWidth)
            setHeight(viewportHeight)
        }
        val ob = dob ?: return
        val w = viewportWidth.toFloat()
        val h = viewportHeight.toFloat()
        ob.setScale(getLayoutScale(w, h, h / _height))
    }
}
