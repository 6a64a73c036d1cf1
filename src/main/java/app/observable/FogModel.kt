/*
 * Keeps the fog density, fog color and sky color for a landscape and turns them into fog factors
 * and ARGB values for a given distance. Density comes from the weather's visibility distance. The
 * two colors come from curves over the sun's elevation, and each is interpolated by the overcast
 * transition phase toward the sky light model's light color. Each update method stores a value
 * only when it changed, and then flags light and air in the context's pending delta. The sky color
 * reads the fog alpha at 7000 and the stored fog color, so density and fog color must be current
 * before it is recomputed.
 */
package app.observable

import curve.FloatColorCurve
import curve.FloatColorRamp
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.ColorWithAlpha
import kotlin.math.exp
import kotlin.math.ln

class FogModel(private val landscapeContext: LandscapeContext) {
    /**
     * Fog density derived from the visibility distance.
     */
    var density = 0f
        private set
    @JvmField
    var skyColor = 16777215
    @JvmField
    var fogColor = 16777215
    private val fogColorCurve = FloatColorCurve()
    private val skyColorRamp = FloatColorRamp()

    private fun computeSkyColor(): Int {
        // computeLightColor returns its cached value until the context invalidates it, so this
        // method and computeFogColor share one light computation per change.
        val currentColor = ColorUtil.multiply(10332850, landscapeContext.skyLightModel.computeLightColor())
        val sun = landscapeContext.momentModel.astro.sunMoonState.sun
        val sunElevation = sun.elevation
        val skyColor = skyColorRamp.get(sunElevation.toFloat()) as Int
        // The ramp color is blended with the fog ARGB at distance 7000, which depends on the
        // current density and fogColor. The result is then interpolated toward the light-tinted
        // color by the overcast transition phase.
        return ColorUtil.interpolate(
            ColorUtil.blend(skyColor, getFogArgbClamped(7000f)),
            currentColor,
            landscapeContext.momentModel.weather.sky.overcastTransitionPhase
        )
    }

    private fun computeFogColor(): Int {
        val currentColor = ColorUtil.multiply(10332850, landscapeContext.skyLightModel.computeLightColor())
        val sun = landscapeContext.momentModel.astro.sunMoonState.sun
        val sunElevation = sun.elevation
        // Works like the sky path but without the fog blend: the curve value at the sun's
        // elevation is interpolated toward the light-tinted color by the overcast phase.
        val fogColor = fogColorCurve[sunElevation.toFloat()] as Int
        val color = ColorUtil.interpolate(fogColor, currentColor, landscapeContext.momentModel.weather.sky.overcastTransitionPhase)
        return color
    }

    private fun updateSkyColor() {
        val skyColor = computeSkyColor()
        // Returning on an equal color keeps an unchanged sky from creating a pending delta and
        // rescheduling validation.
        if (this.skyColor == skyColor) {
            return
        }
        this.skyColor = skyColor
        val delta = landscapeContext.getOrCreateDelta()
        delta.light = true
        delta.air = true
    }

    fun updateFogColor() {
        val fogColor = computeFogColor()
        if (this.fogColor == fogColor) {
            return
        }
        this.fogColor = fogColor
        landscapeContext.getOrCreateDelta().light = true
        landscapeContext.getOrCreateDelta().air = true
    }

    /**
     * Updates fog density
     */
    private fun updateDensity() {
        val visibilityDistance = this.visibilityDistance
        val density = computeDensity(visibilityDistance)
        if (this.density == density) {
            return
        }
        this.density = density
        val delta = landscapeContext.getOrCreateDelta()
        delta.light = true
        delta.air = true
    }

    fun release() {
    }

    /**
     * Fog factor for the given distance, using at least the minimal fog density
     */
    fun getFogFactor(q: Float): Float {
        // Uses the larger of the computed density and fogDensityConstant. With the minimum and q =
        // 7000, exp(-ln 2) is 0.5, so the factor is 0.5.
        val d = fogDensityConstant
        val h = density
        val density = if (h > d) h else d
        return (1 - exp((-density * q).toDouble())).toFloat()
    }

    fun fillFogColor(q: Float, result: ColorWithAlpha?): ColorWithAlpha {
        val result = result ?: ColorWithAlpha()
        // Unlike getFogFactor, this uses the computed density as it is. A passed-in result is
        // reused, so callers can avoid an allocation.
        val fogFactor = (1 - exp((-density * q).toDouble())).toFloat()
        result.color = fogColor
        result.alpha = fogFactor
        return result
    }

    fun getFogArgb(q: Float): Int {
        val fogFactor = 1 - exp((-density * q).toDouble())
        // The alpha goes into the top byte with shl 24 and is added to fogColor, so the sum is a
        // proper ARGB only while fogColor fits in 24 bits.
        val a = (fogFactor * 255).toInt()
        return (a shl 24) + fogColor
    }

    fun getSkyArgb(q: Float): Int {
        val d = density
        val h = fogDensityConstant
        val density = if (h > d) h else d
        val fogFactor = 1 - exp((-density * q).toDouble())
        // A factor of 0.5 gives 127 (127.5 truncated). The clamps keep the alpha within one byte.
        var a = (fogFactor * 255).toInt()
        if (a < 0) {
            a = 0
        }
        if (a > 255) {
            a = 255
        }
        return (a shl 24) + skyColor
    }

    fun getFogArgbClamped(q: Float): Int {
        val fogFactor = 1 - exp((-density * q).toDouble())
        var a = (fogFactor * 255).toInt()
        if (a < 0) {
            a = 0
        }
        if (a > 255) {
            a = 255
        }
        return (a shl 24) + fogColor
    }

    val visibilityDistance: Float get() {
        return landscapeContext.momentModel.weather.visibility.resolveDistance()
    }

    /**
     * Recomputes fog density and then the sky color.
     */
    fun refreshDensityAndSky() {
        // Density goes first because updateSkyColor reads it through getFogArgbClamped.
        updateDensity()
        updateSkyColor()
    }

    /**
     * Marks air as changed and refreshes the fog and sky colors.
     */
    fun markDirtyAndRefresh() {
        landscapeContext.getOrCreateDelta().air = true
        // Fog color comes before sky color, since computeSkyColor reads fogColor through
        // getFogArgbClamped.
        updateFogColor()
        updateSkyColor()
    }

    companion object {
        /**
         * Minimal fog density
         */
        @JvmField
        var fogDensityConstant = (-ln(0.5)).toFloat() / 7000

        /**
         * Computes fog density from the visibility distance.
         */
        fun computeDensity(visibilityDistance: Float): Float {
            // A NaN distance yields no fog, and a zero distance is treated as 1 so nothing is
            // divided by zero. Any other distance divides the value from
            // LogConstants.getNegLogHalf(), so doubling the distance halves the density.
            if (java.lang.Float.isNaN(visibilityDistance)) {
                return 0f
            }
            return LogConstants.getNegLogHalf() / (if (visibilityDistance == 0f) 1f else visibilityDistance)
        }
    }
}
