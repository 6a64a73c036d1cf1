/*
 * Holds the shared state of one displayed landscape: its moment model, render stage, sound pool,
 * the fog, sky light and thunder models, and a set of display flags. Changes are batched: a setter
 * or model that changes something asks getOrCreateDelta for the one pending LandscapeContextDelta
 * and sets flags on it, which also reschedules a thread-bound validation task. When that task
 * runs, it hands the delta to deltaEvents listeners and clears it, so the next change starts a new
 * delta. Moment model changes arrive through onMomentModelChange, which refreshes the models in a
 * set order before copying the moment delta's flags. fillColorArray turns the current light and
 * fog into an eight-float color buffer.
 */
package app.observable

import app.core.Action2
import app.core.Logger
import app.graphics.math.SoundFactory
import app.graphics.math.SoundLibrary
import app.graphics.math.SoundManager
import app.landscape.core.FontStyle
import app.seasonal.SeasonalVisibility
import app.time.Ticker
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslConverter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadBoundTask
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.max
import kotlin.math.min

open class LandscapeContext constructor(
    @JvmField val renderer: RenderStage,
    @JvmField val momentModel: MomentModel,
    @JvmField val soundManager: SoundManager
) {
    @JvmField
    var name: String? = null
    /**
     * Receives each batched delta when validation runs. changeEvents is dispatched separately,
     * with null, and only by setFrozen.
     */
    @JvmField
    val deltaEvents = Signal<DeltaEvent>()
    val changeEvents = Signal<DeltaEvent>()
    private var delta: LandscapeContextDelta? = null
    @JvmField
    val moment = momentModel.moment
    val momentController = MomentController(momentModel)
    @JvmField
    var generation = 0
    @JvmField
    val skyLightModel = SkyLightModel(this)
    @JvmField
    val fogModel = FogModel(this)
    var lightStrength = 0f
        set(value) {
            // Only a real change flags the whole landscape, so repeated equal sets add no pending
            // delta.
            if (field == value) return
            field = value
            getOrCreateDelta().all = true
        }
    @JvmField
    val thunderModel = ThunderModel(this)
    var eggCount = 0

    /**
     * Whether the landscape shown is the home location's; set when a landscape load ends.
     */
    var isHomeLandscape = false

    /**
     * Whether the landscape may show its extras (the egg hunt); a host may turn them off.
     */
    var isAllowed = true

    /**
     * The egg hunt's button; the start enables it on its notable dates.
     */
    val pelsaLixButton = PelsaLixButton()

    /**
     * Whether the landscapes show their bird flocks.
     */
    private val birds = Option(true)

    fun birdsOption(): Option = birds

    class Option(var isEnabled: Boolean)

    class PelsaLixButton {
        var isEnabled = false
    }
    lateinit var pelsaLixModel: PelsaLixModel
    @JvmField
    val ticker = Ticker()
    @JvmField
    var mediumFontStyle: FontStyle? = null
    @JvmField
    var smallFontStyle: FontStyle? = null
    @JvmField
    var alpha = 0f
    @JvmField
    val seasonalVisibility = SeasonalVisibility(this)
    private var active = true
    private var windAngle = 180f
    private var frozen = false
    private var hidden = false
    private var haveFun = false
    private var magicParallax = false
    private var parallaxEnabled = true

    /**
     * The share of the medium mask, from remote config.
     */
    @JvmField
    var medMaskPercent = 0f
    @JvmField
    var enabled = false
    private var enabled2 = true
    @JvmField
    var styleName = "clip"

    /**
     * How the host shows the landscape; the window's landscape controller sets its window's mode.
     */
    @JvmField
    var mode = 0

    /**
     * The multisampling (samples a pixel) of the landscape's render targets; 0 is none.
     */
    @JvmField
    var samples = 0

    /**
     * The space, in pixels, that the host keeps over the landscape (the wallpaper's location
     * title).
     */
    var topMargin = 0f
    private var useCache = true
    private var scratchColor = HslColor()
    private val validateTask = object: Action2 {
        override fun run() {
            // A null delta means nothing was flagged since the last dispatch, so there is nothing
            // to send.
            if (delta == null) {
                Logger.info("LandscapeContext.validate(), delta is null")
                return
            }
            val delta = checkNotNull(delta)
            // context is lateinit and listeners may read it, so it is set before dispatch.
            // Clearing the field before dispatching means changes made by listeners go into a new
            // delta.
            delta.context = (this@LandscapeContext)
            this@LandscapeContext.delta = null
            val e = DeltaEvent(Event2.CHANGE, delta)
            deltaEvents.dispatch(e)
        }
    }
    private var taskRunner = ThreadBoundTask(validateTask, "LandscapeContext.validate()")
    @JvmField
    var pelsaLixState = ObservableInt()

    /**
     * The colour at the sky's horizon (0xRRGGBB), set by the sky model; drawing into a texture
     * clears with it.
     */
    @JvmField
    val clearColor = ObservableInt()

    /**
     * Whether the last opened landscape was asked to be applied and loaded.
     */
    @JvmField
    var landscapeApplied = false
    var soundHandle: SoundLibrary? = SoundFactory.createPool(soundManager)
        private set
    /**
     * Numbers contexts from 1 in creation order, through a counter shared by all instances.
     */
    private val instanceId = ++instanceCounter

    /**
     * Returns the pending delta, creating it if needed. Every call asks taskRunner to reschedule
     * validation, and all flags set before that task runs travel in one delta.
     */
    fun getOrCreateDelta(): LandscapeContextDelta {
        var delta = delta
        if (delta == null) {
            delta = LandscapeContextDelta()
            this.delta = delta
        }
        taskRunner.reschedule()
        return delta
    }

    fun applyPending() {
        // The moment model is applied first so that its change callback can fill the delta before
        // the validation task runs.
        momentModel.apply()
        taskRunner.runAsync()
    }

    open fun dispose() {
        val soundHandle = soundHandle
        // Setting soundHandle to null after disposing it makes a second dispose skip the pool.
        if (soundHandle != null) {
            soundHandle.dispose()
            this.soundHandle = null
        }

        taskRunner.dispose()
        momentModel.onChange.removeFunction(::onMomentModelChange)
        thunderModel.dispose()
        fogModel.release()
        skyLightModel.release()
        ticker.dispose()
        seasonalVisibility.dispose()
    }

    fun invalidateAll() {
        // Fog color is refreshed and the light color cache is marked stale; markDirtyAndRefresh
        // then flags air and refreshes the fog and sky colors again.
        fogModel.updateFogColor()
        skyLightModel.markStale()
        fogModel.markDirtyAndRefresh()
    }

    fun setActive(isActive: Boolean) {
        if (active == isActive) return
        active = isActive
        getOrCreateDelta().all = true
    }

    fun setHaveFun(b: Boolean) {
        if (haveFun == b) return
        haveFun = b
        getOrCreateDelta().all = true
    }

    /**
     * Whether the landscapes' special events (the ocean's Titanic...) may run: the "fun" option.
     */
    fun isSpecialEventEnabled(): Boolean = haveFun

    fun setMagicParallax(b: Boolean) {
        if (magicParallax == b) return
        magicParallax = b
        getOrCreateDelta().all = true
    }

    /**
     * With parallax off, the landscape takes no offset from the location shift.
     */
    fun setParallaxEnabled(b: Boolean) {
        // Unlike the other setters, the parallax and cache settings only store the flag and create
        // no delta.
        parallaxEnabled = b
    }

    /**
     * Whether the landscape's layers may be drawn into a cache; the wallpaper sets it from its
     * parallax option.
     */
    fun setUseCache(b: Boolean) {
        useCache = b
    }

    fun isUseCache(): Boolean {
        return useCache
    }

    fun isOffsetEnabled(): Boolean {
        return parallaxEnabled
    }

    fun setHidden(b: Boolean) {
        if (hidden == b) return
        hidden = b
        getOrCreateDelta().all = true
    }

    fun setFrozen(b: Boolean) {
        if (frozen == b) return
        frozen = b
        // Freezing does not touch the delta. Listeners learn of it from changeEvents with a null
        // event, and the ticker and thunder model are told directly.
        changeEvents.dispatch(null)
        ticker.setFrozen(b)
        thunderModel.setFrozen(b)
    }

    fun setEnabled(b: Boolean) {
        if (enabled2 == b) return
        enabled2 = b
        // This setter flags isDirty on the delta rather than all.
        getOrCreateDelta().isDirty = true
    }

    fun fillDefaultColors(result: FloatArray, direction: Float) {
        fillColorArray(result, direction)
    }

    fun fillColorsFor(result: FloatArray, direction: Float, style: String?) {
        fillColorArray(result, direction, style)
    }

    /**
     * style defaults to ground, and alphaColor defaults to 16777215, the value that skips the
     * multiply.
     */
    fun fillColorArray(result: FloatArray, direction: Float, style: String? = "ground", alphaColor: Int = 16777215) {
        val overcastTransitionPhase = getWeather().sky.overcastTransitionPhase
        val isAmbientLightActive = thunderModel.active
        // The fog ARGB comes from getSkyArgb, so the density is at least
        // FogModel.fogDensityConstant and the alpha byte is clamped to 0..255.
        var fogArgb = fogModel.getSkyArgb(direction)
        var color: Int
        // An active thunder flash overrides every style. The fog alpha is read back as 0..1, the
        // fog is mixed using that alpha, its alpha is raised to the flash brightness if that is
        // larger, and the fill color becomes the constant 16777215.
        if (isAmbientLightActive) {
            val brightness: Float = thunderModel.brightness
            val a = (fogArgb shr 24 and 255) / 255f
            fogArgb = ColorUtil.withAlpha(ColorUtil.mix(16777215, a, fogArgb and 16777215), max(a, brightness))
            color = 16777215
        } else if ("light" != style) {
            color = if (alphaColor == 16777215) {
                skyLightModel.currentColor
            } else {
                ColorUtil.multiply(alphaColor, skyLightModel.currentColor)
            }
            // air_snow lightens the light color 2.5 times, capped at 1, and removes its
            // saturation; a lightness of 0.3 becomes 0.75.
            if (style == "air_snow") {
                val c = HslConverter.toHsl(color, scratchColor)
                scratchColor = c
                c.setLightness(min(1f, c.getLightness() * 2.5f))
                scratchColor.setSaturation(0f)
                color = HslConverter.toRgb(scratchColor)
            } else if (style == "snow") {
                // snow lightens by 1.5 (0.4 becomes 0.6), then interpolates between that and the
                // unchanged color by the overcast transition phase.
                val c = HslConverter.toHsl(color, scratchColor)
                scratchColor = c
                c.setLightness(min(1f, c.getLightness() * 1.5f))
                color = ColorUtil.interpolate(HslConverter.toRgb(scratchColor), color, overcastTransitionPhase)
            }
        } else {
            // The light style ignores the sky light color.
            color = 16777215
        }
        fillColorBuffer(result, color, fogArgb)
    }

    fun getAstro(): MomentAstro {
        return momentModel.astro
    }

    fun getDay(): MomentDay {
        return momentModel.day
    }

    fun getLocation(): Location {
        return momentModel.location
    }

    fun getStage(): Stage {
        return renderer.stage
    }

    fun isEnabled(): Boolean {
        return enabled2
    }

    fun getWeather(): MomentWeather {
        return momentModel.weather
    }

    fun isActive(): Boolean {
        return active
    }

    fun isHidden(): Boolean {
        return hidden
    }

    fun isFrozen(): Boolean {
        return frozen
    }

    /**
     * This runs after every property above is set, since Kotlin runs initializers in declaration
     * order. The first onMomentModelChange needs skyLightModel, fogModel, thunderModel and
     * the task runner.
     */
    init {
        momentModel.onChange.addFunction(::onMomentModelChange)
        val momentModelDelta = MomentModelDelta()
        momentModelDelta.all = true
        // apply the model's current state to the landscape
        onMomentModelChange(DeltaEvent(Event2.CHANGE, momentModelDelta))
    }

    private fun onMomentModelChange(e: Event2?) {
        // Without location info the change is ignored, including the call from init, so no delta
        // is created.
        if (momentModel.location.getInfo() == null) {
            return
        }

        // Order matters here. The thunder model is told first, and the light color cache is
        // invalidated before the fog color reads it. currentColor is then refreshed, and density
        // is updated before the sky color, which reads both density and fogColor.
        thunderModel.onSkyChanged(null)
        skyLightModel.invalidate()
        fogModel.updateFogColor()
        skyLightModel.refreshColor()
        fogModel.refreshDensityAndSky()
        // The event must be a DeltaEvent carrying a MomentModelDelta; any other type makes these
        // casts throw.
        val delta = (e as DeltaEvent).delta as MomentModelDelta
        val landscapeContextDelta = getOrCreateDelta()
        // all is only raised here, never cleared, so an earlier all in the same pending delta
        // survives. The moment delta and its day and weather flags replace any previous values.
        if (delta.all) {
            landscapeContextDelta.all = true
        }
        landscapeContextDelta.momentDelta = delta
        landscapeContextDelta.weather = delta.weather
        landscapeContextDelta.day = delta.day
    }

    private val windSign: Float get() {
        val weather = getWeather()
        val weatherDelta = (weather.wind.direction.value - windAngle)
        // Adding 360 before the modulo keeps the angle positive for differences down to -360. With
        // windAngle 180, a direction of 270 gives 90 and sign -1, while 45 gives 225 and sign 1.
        val angle = (weatherDelta + 360) % 360
        val ws = if (angle - 180 >= 0) {
            1f
        } else {
            -1f
        }
        return ws
    }

    fun getWindSpeed(): Float {
        val weather = getWeather()
        // Gust speed is preferred. If it is NaN, the steady speed is used, and if that is NaN too,
        // 0.
        var windSpeed = weather.wind.gustsSpeed.value
        if (windSpeed.isNaN()) {
            windSpeed = weather.wind.speed.value
        }
        // missing wind means no wind
        if (windSpeed.isNaN()) {
            windSpeed = 0f
        }

        val ws = windSign
        if (ws.isNaN()) {
            Logger.info("wind sign is missing")
            return windSpeed
        }
        return windSpeed * ws
    }

    override fun toString(): String {
        return "${super.toString()}, name=$name"
    }

    companion object {
        private var instanceCounter = 0L

        /**
         * The buffer needs at least eight floats: fill RGB, globalAlpha, fog RGB and a trailing 0.
         */
        private fun fillColorBuffer(buffer: FloatArray, fillColor: Int, fogColor: Int, globalAlpha: Float = 1f) {
            // A fog alpha byte of 128 gives fogAlpha 0.5 with globalAlpha 1. A fill channel of 255
            // then becomes 255 × 0.5 / 256 ≈ 0.498, and a fog channel of 255 becomes 255 × 0.5 /
            // 255 = 0.5. The fill is premultiplied by its remaining share and the fog by its own.
            val fogAlpha = (fogColor shr 24 and 255) / 256f * globalAlpha
            val fillAlpha = 1f - fogAlpha
            val adjustedFillAlpha = fillAlpha * globalAlpha / 256
            buffer[0] = (fillColor shr 16 and 255) * adjustedFillAlpha
            buffer[1] = (fillColor shr 8 and 255) * adjustedFillAlpha
            buffer[2] = (fillColor shr 0 and 255) * adjustedFillAlpha

            buffer[3] = globalAlpha
            val f = fogAlpha / 255
            buffer[4] = (fogColor shr 16 and 255) * f
            buffer[5] = (fogColor shr 8 and 255) * f
            buffer[6] = (fogColor shr 0 and 255) * f
            buffer[7] = 0f
        }
    }
}
