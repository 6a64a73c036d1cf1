package yo.lib.mp.gl.landscape.core

import app.buffer.DepthScaler
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import model.SkyModel
import sky2.ClassicSkyActor
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeTransform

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

    /**
     * The outline of the land (the ground line), when the landscape gives one: points below it
     * are on the ground.
     */
    @JvmField
    var hitTester: PolylineHitTester? = null

    /**
     * The horizon's height in the view's art, in vector units; NaN when not given.
     */
    @JvmField
    var horizon = Float.NaN

    /**
     * The parts below find their view here.
     */
    override val viewOrNull: LandscapeView?
        get() = this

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

    /**
     * The horizontal scroll of a view wider than the viewport: 0 shows its left edge, 1 its right
     * edge; NaN leaves the content where it is.
     */
    private var scrollRatio = Float.NaN

    /**
     * The zoom and pan shown now, and the one it eases to, by transformSpeed of the way per ms.
     */
    private var shownTransform: LandscapeTransform? = null
    private var targetTransform: LandscapeTransform? = null
    private var transformSpeed = 0f
    private val transformTickListener = object : EventListener<Event2> {
        override fun onEvent(value: Event2) {
            stepTransform(context.ticker.deltaMs.toFloat())
        }
    }

    init {
        add(sky)
        add(parts)
    }

    /**
     * The sky's model: where the sun and the moon stand in the sky.
     */
    val skyModel: SkyModel
        get() = sky.getSky().skyModel

    /**
     * How much of a disc of the given radius at (x, y), in stage coordinates, shows in the view:
     * 1 while it overlaps the view's area, else 0.
     */
    fun getScaleAt(x: Float, y: Float, radius: Float): Float {
        val overlaps = x + radius > 0 && x - radius < width && y + radius > 0 && y - radius < height
        return if (overlaps) 1f else 0f
    }

    /**
     * The ground line (the horizon) in the content's coordinates; NaN when the view gives none.
     */
    fun groundY(): Float = horizon * vectorScale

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

    fun setScrollRatio(value: Float) {
        if (scrollRatio == value) return
        scrollRatio = value
        doLayout()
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

    val content: DisplayObject?
        get() = dob

    /**
     * The user's zoom and pan of the landscape for the stage's orientation, from its info; null
     * when none is set.
     */
    fun getTransform(): LandscapeTransform? {
        return landscape.getInfo()?.getOrientationInfo(renderer.stage.orientation)?.transform
    }

    fun isTransformEnabled(): Boolean {
        return getTransform() != null
    }

    fun setTransform(value: LandscapeTransform) {
        stopTransformAnimation()
        shownTransform = LandscapeTransform(value)
        applyTransform()
    }

    /**
     * Eases the shown transform to the target, speed of the way per ms.
     */
    fun animateTransform(target: LandscapeTransform, speed: Float) {
        if (shownTransform == null) shownTransform = LandscapeTransform()
        val animating = targetTransform != null
        targetTransform = LandscapeTransform(target)
        transformSpeed = speed
        if (!animating) context.ticker.onTick.add(transformTickListener)
    }

    private fun stepTransform(deltaMs: Float) {
        val shown = shownTransform ?: return
        val target = targetTransform ?: return
        val k = (transformSpeed * deltaMs).coerceIn(0f, 1f)
        shown.scale += (target.scale - shown.scale) * k
        shown.pan.x += (target.pan.x - shown.pan.x) * k
        shown.pan.y += (target.pan.y - shown.pan.y) * k
        if (kotlin.math.abs(target.scale - shown.scale) < TRANSFORM_EPSILON) {
            shown.assign(target)
            stopTransformAnimation()
        }
        applyTransform()
    }

    private fun stopTransformAnimation() {
        if (targetTransform == null) return
        targetTransform = null
        context.ticker.onTick.remove(transformTickListener)
    }

    private fun applyTransform() {
        doLayout()
    }

    /**
     * The land's layers.
     */
    fun getLayerCount(): Int {
        return parts.children.size
    }

    /**
     * A view without a scroll distance takes no offset.
     */
    fun isFixed(): Boolean {
        return scrollDistance.isNaN()
    }

    /**
     * The location shift, in pixels, that moves the view's parts by their distance.
     */
    fun setOffset(dx: Float, dy: Float) {
        if (locationShift.x == dx && locationShift.y == dy) return
        locationShift.x = dx
        locationShift.y = dy
        onLocationShiftChange.dispatch(null)
    }

    override fun doDetach() {
        stopTransformAnimation()
        super.doDetach()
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
        val transform = shownTransform
        if (transform == null) {
            val scale = getLayoutScale(w, h, h / _height)
            ob.setScale(scale)
            if (!scrollRatio.isNaN()) ob.x = -kotlin.math.max(0f, _width * scale - w) * scrollRatio
            return
        }
        ob.setScale(getLayoutScale(w, h, h / _height) * transform.scale)
        ob.x = transform.pan.x
        ob.y = transform.pan.y
    }

    companion object {
        private const val TRANSFORM_EPSILON = 0.001f
    }
}
