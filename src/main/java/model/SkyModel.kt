package model

import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import curve.FloatColorRamp
import light.LightCurve
import light.MoonColorCurve
import light.SunColorCurve
import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.sin

/**
 * The sky's model: the sky's size, its colour bands from the zenith (position 0) to the horizon
 * (255), and where the sun and the moon stand in it, all worked out from the landscape context's
 * sun and moon positions and weather. The sky spans ELEVATION_SPAN degrees above the horizon and
 * the azimuths from east (left edge) to west (right edge). Sizes and positions are in the sky's
 * own units: the sky display is scaled by scale (the density scale) to the view's pixels.
 * onChange carries a ViewUpdateEvent.
 */
class SkyModel(val context: LandscapeContext) {
    val onChange = Signal<DeltaEvent>()
    var x = 0f
        private set
    var y = 0f
        private set
    private var viewWidth = -1f
    private var viewHeight = -1f
    private var viewFullHeight = Float.NaN
    var scale = 1f
        private set
    val width: Float
        get() = if (viewWidth < 0) -1f else viewWidth / scale
    val height: Float
        get() = if (viewHeight < 0) -1f else viewHeight / scale

    /**
     * The height of the whole view when the sky ends above its bottom, else NaN.
     */
    val fullHeight: Float
        get() = viewFullHeight / scale
    val colorPoints = List(4) { ColorPoint() }
    private val atmosphere = Atmosphere()
    private val skyRamp = FloatColorRamp()
    private val sunColorCurve = SunColorCurve()
    private val moonColorCurve = MoonColorCurve()
    private val lightCurve = LightCurve()
    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            update(value.delta as LandscapeContextDelta)
        }
    }

    /**
     * When set, the model follows the context's changes by itself; otherwise its owner hands them
     * on through update().
     */
    var isAutoUpdate = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                context.deltaEvents.add(contextListener)
            } else {
                context.deltaEvents.remove(contextListener)
            }
        }

    init {
        isAutoUpdate = true
        updateColors()
    }

    val momentModel: MomentModel
        get() = context.momentModel

    val isSunVisible: Boolean
        get() = getSunElevation() > -SUN_RADIUS_DEGREES && overcastPhase < 1f

    private val overcastPhase: Float
        get() = context.getWeather().sky.overcastTransitionPhase

    /**
     * The view's size in pixels.
     */
    fun setSize(width: Float, height: Float, fullHeight: Float = Float.NaN) {
        if (viewWidth == width && viewHeight == height && viewFullHeight.equals(fullHeight)) return
        viewWidth = width
        viewHeight = height
        viewFullHeight = fullHeight
        dispatchSizeChange()
    }

    fun setDensityScale(value: Float) {
        if (scale == value) return
        scale = value
        dispatchSizeChange()
    }

    private fun dispatchSizeChange() {
        val e = ViewUpdateEvent()
        e.sizeChanged = true
        e.sunChanged = true
        dispatch(e)
    }

    /**
     * A fixed place for the sun in the view (the screenshot tool's camera focus); null: where the
     * sun stands for the moment. update() and invalidate() tell the sky after it changes.
     */
    var position: Point2? = null

    fun update() {
        updateColors()
    }

    fun invalidate() {
        val e = ViewUpdateEvent()
        e.positionChanged = true
        e.sunChanged = true
        dispatch(e)
    }

    fun update(delta: LandscapeContextDelta) {
        updateColors()
        val e = ViewUpdateEvent()
        e.all = delta.all
        e.skyDelta = delta
        e.sunChanged = delta.all || delta.day || delta.light || delta.momentDelta != null
        dispatch(e)
    }

    private fun dispatch(e: ViewUpdateEvent) {
        onChange.dispatch(DeltaEvent(Event2.CHANGE, e))
    }

    /**
     * The bands take the clear sky's colour of a lower sun towards the zenith, so the sky darkens
     * upwards and glows at the horizon at dawn and dusk; an overcast sky turns them to grey.
     */
    private fun updateColors() {
        val elevation = getSunElevation()
        val overcast = overcastPhase
        val grey = ColorUtil.scale(OVERCAST_COLOR, lightCurve[elevation])
        for (i in colorPoints.indices) {
            val point = colorPoints[i]
            point.position = BAND_POSITIONS[i]
            val clear = skyRamp[elevation - (1f - point.position / 255f) * ZENITH_DROP_DEGREES]
            point.color = ColorUtil.interpolate(clear, grey, overcast)
        }
        context.clearColor.value = colorPoints[colorPoints.size - 1].color
    }

    fun getSunElevation(): Float {
        return context.getAstro().sunMoonState.sun.elevation.toFloat()
    }

    /**
     * 0 at the top of the sky, height at the horizon.
     */
    fun elevationToY(elevation: Float): Float {
        return height * (1f - elevation / ELEVATION_SPAN)
    }

    private fun azimuthToX(azimuth: Float): Float {
        return width * (azimuth - 90f) / 180f
    }

    fun getSkyColorAtY(y: Float): Int {
        val position = if (height > 0) (y / height * 255f).coerceIn(0f, 255f) else 255f
        var previous = colorPoints[0]
        if (position <= previous.position) return previous.color
        for (i in 1 until colorPoints.size) {
            val point = colorPoints[i]
            if (position <= point.position) {
                val t = (position - previous.position) / (point.position - previous.position)
                return ColorUtil.interpolate(previous.color, point.color, t)
            }
            previous = point
        }
        return previous.color
    }

    fun getAtmosphere(): Atmosphere = atmosphere

    fun getSunPosition(result: Point2): Point2 {
        val fixed = position
        if (fixed != null) {
            result.x = fixed.x
            result.y = fixed.y
            return result
        }
        val sun = context.getAstro().sunMoonState.sun
        result.x = azimuthToX(sun.azimuth.toFloat())
        result.y = elevationToY(sun.elevation.toFloat())
        return result
    }

    fun getSunSize(): Float = SUN_SIZE

    /**
     * The sun's intensity: the sine of its elevation (as the ocean reckons it), 0 at the horizon,
     * below 0 under it.
     */
    val intensity: Float
        get() = sin(Math.toRadians(getSunElevation().toDouble())).toFloat()

    /**
     * The brightness of the sun's colour, 0..1.
     */
    val brightness: Float
        get() = ColorUtil.brightness(getSunColor())

    fun getSunColor(): Int = sunColorCurve[getSunElevation()]

    /**
     * The sun fades out as the sky is overcast.
     */
    fun getSunAlpha(): Float = 1f - overcastPhase

    fun isMoonHidden(): Boolean {
        return context.getAstro().sunMoonState.moon.elevation < -SUN_RADIUS_DEGREES || overcastPhase >= 1f
    }

    fun getMoonPosition(result: Point2): Point2 {
        val moon = context.getAstro().sunMoonState.moon
        result.x = azimuthToX(moon.azimuth.toFloat())
        result.y = elevationToY(moon.elevation.toFloat())
        return result
    }

    fun getMoonSize(): Float = MOON_SIZE

    fun getMoonColor(): Int = moonColorCurve[getSunElevation()]

    /**
     * Stars hide under an overcast sky.
     */
    fun isStarsHidden(): Boolean = overcastPhase >= 1f

    fun dispose() {
        isAutoUpdate = false
        onChange.removeAll()
    }

    class ColorPoint {
        @JvmField
        var color = 0
        @JvmField
        var position = 0f
    }

    /**
     * The light of the air at a height of the sky: its colour, and how strongly it tints what is
     * seen there, from none at the top of the sky to ATMOSPHERE_ALPHA at the horizon, more under
     * clouds.
     */
    inner class Atmosphere {
        fun getLightAt(y: Float, result: ColorAlpha): ColorAlpha {
            result.color = getSkyColorAtY(y)
            val depth = if (height > 0) (y / height).coerceIn(0f, 1f) else 1f
            result.alpha = (depth * ATMOSPHERE_ALPHA + overcastPhase * (1f - ATMOSPHERE_ALPHA)).coerceIn(0f, 1f)
            return result
        }
    }

    companion object {
        const val ELEVATION_SPAN = 60f
        const val SUN_RADIUS_DEGREES = 2f
        const val SUN_SIZE = 66f
        const val MOON_SIZE = 64f
        private const val ZENITH_DROP_DEGREES = 12f
        private const val ATMOSPHERE_ALPHA = 0.5f
        private const val OVERCAST_COLOR = 0xb4b8bc
        private val BAND_POSITIONS = floatArrayOf(0f, 128f, 220f, 255f)

        /**
         * How much of the air's light the sun takes on: less than the air itself, e.g. 0.5 gives
         * 0.25.
         */
        @JvmStatic
        fun sunLightAlpha(alpha: Float): Float = alpha * alpha
    }
}
