/*
 * Landscape part that owns an AnimatedWater display and keeps its colors, reflection and wave
 * sheets in step with weather, light and sky position. doAttach creates the water, lets subclasses
 * set it up through doInitWater, adds it and runs update once, then listens to sky changes;
 * doDetach reverses this. update runs the wave-sheet hook, positions the sun or moon wave sheet,
 * then recomputes light, and it runs again on light or weather context deltas and on sky position
 * or sun changes. Temperatures below -2 turn the water toward ice and hide both wave sheets.
 */
package yo.lib.gl.stage.landscape.parts

import app.observable.LandscapeContextDelta
import curve.FloatColorCurve
import app.util.FadeMath
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import model.ViewUpdateEvent
import yo.lib.gl.effects.water.animated.AnimatedWater
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class AnimatedWaterPart @JvmOverloads constructor(name: String? = null, id: String? = null) : LandscapePart(name, id) {
    private var windToWaterColorInterpolator = WindToWaterColorInterpolatorForSea() as FloatColorCurve
    private var backDistance = 0f
    private var frontDistance = 0f
    private val tempPoint = Point2()
    /**
     * Set only in doAttach; because the property is lateinit, any use of water before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var water: AnimatedWater
        protected set
    @JvmField
    protected var toShowMoonWaves = true

    private val onSkyChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ViewUpdateEvent
            if (delta.positionChanged || delta.sunChanged) {
                update()
            }
        }
    }

    override fun doDispose() {
    }

    private fun getDistanceAverage(): Float {
        // Midpoint of the range: front 100 and back 300 give 100 + 200 / 2 = 200.
        return frontDistance + (backDistance - frontDistance) / 2
    }

    protected open fun doInitWater() {}

    protected fun isNoWaveTemperature(): Boolean {
        val value = context.getWeather().temperature.value
        // A NaN temperature counts as unknown and never means no waves.
        return !value.isNaN() && value < -2
    }

    private fun update() {
        doUpdateWaveSheet()
        updateMoonWaveSheet()
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!(delta.light || delta.weather)) return
        update()
    }

    protected open fun doUpdateWaveSheet() {}

    private fun updateLight() {
        val temperature = context.getWeather().temperature.value
        val wind = context.getWindSpeed()
        val distanceAverage = getDistanceAverage()
        updateWavesLight(distanceAverage, temperature)
        updateSheetLight(temperature, wind)
        updateReflectionLight(distanceAverage, temperature, wind)
    }

    /**
     * Picks the water color from the wind, turns it towards ice below -2 degrees,
     * then applies light, sun glow and fog for the front and back edges.
     */
    private fun updateSheetLight(temperature: Float, wind: Float) {
        var iceRatio: Float
        if (!java.lang.Float.isNaN(temperature) && temperature < -2) {
            // Clamps to [-10, -2] and maps linearly to an ice ratio: -6 gives 1 - 4 / 8 = 0.5,
            // while -10 or colder gives 1 and values just under -2 give almost 0.
            val snowT = 1 - (max(-10f, min(-2f, temperature)) - -10) / 8f
            iceRatio = snowT
        } else {
            iceRatio = 0f
        }
        var waterColor = windToWaterColorInterpolator[abs(wind)]
        if (iceRatio != 0f) {
            waterColor = ColorUtil.interpolate(waterColor, iceRatio, ICE_COLOR)
        }
        val light = context.skyLightModel.currentColor
        var nearColor = ColorUtil.multiply(waterColor, light)
        var distantColor = context.fogModel.fogColor
        if (context.thunderModel.active) {
            val d = context.thunderModel.brightness
            // During thunder both colors are pulled toward white by the flash brightness.
            nearColor = ColorUtil.interpolate(nearColor, d, ICE_COLOR)
            distantColor = ColorUtil.interpolate(distantColor, d, ICE_COLOR)
        }
        // Each edge blends the lit water color into the fog color by the fog factor at that edge's
        // distance.
        val a = ColorUtil.interpolate(nearColor, context.fogModel.getFogFactor(frontDistance), distantColor)
        val b = ColorUtil.interpolate(nearColor, context.fogModel.getFogFactor(backDistance), distantColor)
        val sheet = water.colorSheet
        // The first two sheet entries take the back-edge color and the last two take the
        // front-edge color.
        sheet[0] = b
        sheet[1] = b
        sheet[2] = a
        sheet[3] = a
    }

    private fun updateReflectionLight(distance: Float, temperature: Float, wind: Float) {
        // An explicit reflection distance overrides the range midpoint; NaN means none was set.
        val ratio = if (java.lang.Float.isNaN(reflectionDistance)) distance else reflectionDistance

        var alpha: Float
        if (!java.lang.Float.isNaN(temperature) && temperature < -2) {
            alpha = FadeMath.map(temperature, -10f, -2f, 0.2f, 0.2f)
        } else {
            alpha = FadeMath.map(abs(wind), 4f, 10f, 1f, 0f)
        }

        val v = stage.v
        context.fillDefaultColors(v, ratio)
        ColorTransforms.setAlpha(v, alpha)
        DisplayUtil.applyColorTransform(water.reflection, v)
    }

    private fun updateWavesLight(distance: Float, temperature: Float) {
        val waves = water.waveSheet ?: return
        // The fill style depends on cloud cover: overcast skies pass the "ground" style, all
        // others pass "snow".
        val style = if (context.getWeather().sky.clouds.value == "overcast") "ground" else "snow"
        context.fillColorsFor(waves.ctVector, distance, style)
        // True when the temperature is NaN or at least -2; only then are the waves shown and their
        // transform pushed.
        val isNight = !(!java.lang.Float.isNaN(temperature) && temperature < -2)
        waves.isVisible = isNight
        if (!isNight) return
        waves.ctVectorUpdated()
    }

    private var reflectionDistance = Float.NaN

    private fun updateMoonWaveSheet() {
        val waves = water.moonWaveSheet ?: return
        val sky = view.skyModel
        // Uses the sun's point while the sun is above the horizon, otherwise the moon's.
        if (context.getAstro().sunMoonState.sun.elevation > 0) {
            sky.getSunPosition(tempPoint)
        } else {
            sky.getMoonPosition(tempPoint)
        }
        val stage = stage
        // The point goes from stage space to global space so the view can measure the apparent
        // scale there, then into water space for the x position.
        stage.localToGlobal(tempPoint, tempPoint)
        val sunInfo = view
        val distance = stage.distanceLocalToGlobal(sky.getSunSize() / 2)
        val scale = sunInfo.getScaleAt(tempPoint.x, tempPoint.y, distance)
        // A zero scale at that point hides the sheet and skips the remaining positioning and
        // tinting.
        if (scale == 0f) {
            waves.isVisible = false
            return
        }
        water.globalToLocal(tempPoint, tempPoint)
        val x = tempPoint.x
        // True for NaN or for temperatures above -2, since NaN <= -2 is false.
        val nightLikeState = !(context.getWeather().temperature.value <= -2)
        val visibility = nightLikeState
        var isSubcloud = visibility
        val clouds = context.getWeather().sky.clouds.value
        // Mostly cloudy or overcast skies hide the sheet even when the temperature allows it.
        if (clouds == "mostlyCloudy" || clouds == "overcast") {
            isSubcloud = false
        }
        waves.isVisible = isSubcloud
        if (!isSubcloud) return
        waves.x = x
        doUpdateMoonWaveSheet(waves)
        ColorTransforms.tint(waves.ctVector, ICE_COLOR, 0f)
        waves.ctVectorUpdated()
    }

    protected open fun doUpdateMoonWaveSheet(msheet: WaveSheet) {}

    override fun doStart() {}

    override fun doPlay(value: Boolean) {
        water.play = value
    }

    /**
     * Returns true when the waterSwitchVisible event was handled; any other name returns false.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "waterSwitchVisible") {
            water.isVisible = !water.isVisible
            return true
        }
        return false
    }

    /**
     * Builds a new sheet on the shared wave texture that copies the source's wave scale, period,
     * shift, eye height, focal length, depth range and density; it is not added to any container
     * here.
     */
    fun createMoonWaveSheetFromSource(s: WaveSheet): WaveSheet {
        val coreStage = CoreStage.getInstance()
        val rm = WaveSheet(coreStage.coreTexturesRepo.waveTextureTask.requireBaseTexture())
        rm.name = "moonWaves_mc"
        rm.waveIdentityScale = s.waveIdentityScale
        rm.periodMs = s.periodMs
        rm.waveShiftXDiameter = s.waveShiftXDiameter
        rm.eyeY = s.eyeY
        rm.focalLength = s.focalLength
        rm.frontZ = s.frontZ
        rm.backZ = s.backZ
        rm.density = s.density
        return rm
    }

    override fun doAttach() {
        water = AnimatedWater()
        water.name = "water_mc"

        doInitWater()
        container.addChild(water)

        // update needs water and any sheets that doInitWater set, so it must come after both; the
        // sky listener is added last and removed in doDetach.
        update()
        water.play = isPlay
        view.skyModel.onChange.add(onSkyChange)
    }

    override fun doDetach() {
        container.removeChild(water)
        water.dispose()
        view.skyModel.onChange.remove(onSkyChange)
    }

    /**
     * Only stores the values; the new range takes effect on the next update.
     */
    fun setDistanceRange(front: Float, back: Float) {
        frontDistance = front
        backDistance = back
    }

    fun setReflectionDistance(v: Float) {
        reflectionDistance = v
    }

    fun setWindToWaterColorInterpolator(i: FloatColorCurve) {
        windToWaterColorInterpolator = i
    }

    companion object {
        private const val ICE_COLOR = 0xffffff
    }
}
