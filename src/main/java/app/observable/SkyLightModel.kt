/*
 * Computes the landscape's light colors from the sun and moon elevations and the weather.
 * computeLightColor gives a cached, brightness-scaled color that is recomputed only after
 * invalidate or markStale; the fog model and getAmbientColor use it. refreshColor recomputes
 * currentColor from the sun and moon color curves, the cloud cover and the overcast phase, and
 * flags light in the context's delta when it changes. Precipitation damps the upper part of the
 * light curve, and thunderstorms cap daylight and brighten it during flashes.
 */
package app.observable

import light.AmbientColorCurve
import light.LightCurve
import light.MoonColorCurve
import light.SunColorCurve
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslConverter
import kotlin.math.min

class SkyLightModel(private val landscapeContext: LandscapeContext) {
    private var minBrightness = 0f
    private val weather = landscapeContext.momentModel.weather
    private var computed = false
    private var cachedColor: Int = 16777215
    private var skyColor: Int = 16777215
    private var twilightColor: Int = 16777215
    private val tmpColor = HslColor()
    var currentColor: Int = 16777215
        private set
    private val lightMap = LightCurve()
    val sunColorMap = SunColorCurve()
    private val moonColorMap = MoonColorCurve()
    private val nightColorMap = AmbientColorCurve()

    private fun adjustForPrecipitation(f: Float): Float {
        val weather = weather
        val precipitation = weather.sky.precipitation
        if (!precipitation.have()) {
            return f
        }
        var limit = 1f
        val mode = precipitation.mode
        // Only snow and hail keep the limit at 1; any other precipitation mode lowers it to 0.8.
        if (mode != "snow" && mode != "hail") {
            limit = 0.8f
        }
        if (f < 0.8f) {
            return f
        }
        if (f > 1f) {
            return f
        }
        // With limit 0.8, f = 0.9 maps to 0.8, which flattens the band. With limit 1 the map is
        // close to identity, so 0.9 stays about 0.9. Values below 0.8 or above 1 were already
        // returned unchanged above.
        return 0.8f + (f - 0.8f) * (limit - 0.8f) / 0.19999999f // squeeze 0.8..1 to 0.8..limit
    }

    fun computeLightColor(): Int {
        // The cached color stays until invalidate or markStale clears computed, so the fog model's
        // two color computations in one refresh share a result.
        if (computed) return cachedColor
        computed = true
        val elevation = landscapeContext.getAstro().sunMoonState.sun.elevation
        var sunDirectionDot = lightMap[elevation.toFloat()] as Float
        sunDirectionDot = adjustForPrecipitation(sunDirectionDot)
        var color: Int
        if (landscapeContext.getWeather().sky.thunderstorm.have()) {
            // plus thunder
            if (elevation > 3) sunDirectionDot = min(0.6f, sunDirectionDot)
            color = ColorUtil.scale(16777215, sunDirectionDot)
            if (landscapeContext.thunderModel.active) {
                val ambientLightBrightness = landscapeContext.thunderModel.brightness
                // A flash mixes toward the constant with weight brightness + 0.5, capped at 1, so
                // a brightness of 0.3 gives 0.8.
                color = ColorUtil.mix(color, min(1f, (ambientLightBrightness + 0.5f)), 16777215)
            }
        } else {
            color = ColorUtil.scale(16777215, sunDirectionDot)
        }
        cachedColor = color

        return cachedColor
    }

    fun isDark(): Boolean {
        return ColorUtil.brightness(currentColor) < 0.5
    }

    private fun updateCurrentColor() {
        val sunMoon = landscapeContext.getAstro().sunMoonState
        val sun = sunMoon.sun
        var skyColor = sunColorMap[sun.elevation.toFloat()] as Int
        HslConverter.toHsl(skyColor, tmpColor)
        val lightness = tmpColor.getLightness()
        // Lightness below minBrightness is raised to it before the color is kept as skyColor.
        if (lightness < minBrightness) {
            tmpColor.setLightness(minBrightness)
            skyColor = HslConverter.toRgb(tmpColor)
        }
        this.skyColor = skyColor
        val moon = sunMoon.moon
        val moonElevation = moon.elevation
        twilightColor = moonColorMap[moonElevation.toFloat()] as Int
        var sky = this.skyColor
        val clouds = weather.sky.clouds.value
        // The moon's color wins only when the moon is above the horizon, the clouds are clear or
        // fair, and its color is brighter than the sun-derived one.
        if (moonElevation > 0 && (clouds == "clear" || clouds == "fair")) {
            val mainColorBrightness = ColorUtil.brightness(this.skyColor)
            if (ColorUtil.brightness(twilightColor) > mainColorBrightness) {
                sky = twilightColor
            }
        }
        val overcastPhase = weather.sky.overcastTransitionPhase
        if (overcastPhase != 0f) {
            // computeStormColor reads the skyColor field assigned above, so this step must come
            // after that assignment.
            val stormColor = computeStormColor()
            sky = ColorUtil.interpolate(sky, stormColor, overcastPhase)
        }
        // An unchanged color leaves the delta alone.
        if (currentColor == sky) return
        currentColor = sky
        val delta = landscapeContext.getOrCreateDelta()
        delta.light = true
    }

    private fun computeStormColor(): Int {
        val lightness = ColorUtil.brightness(skyColor)
        // The storm base color depends on whether there is a thunderstorm. It is scaled by the sun
        // color's brightness after the precipitation adjustment.
        val baseColor = if (landscapeContext.getWeather().sky.thunderstorm.have()) 8947848 else 15263999
        val color = ColorUtil.scale(baseColor, adjustForPrecipitation(lightness))
        return color
    }

    fun release() {
    }

    fun invalidate() {
        computed = false
    }

    fun getBrightness(): Float {
        return ColorUtil.brightness(currentColor)
    }

    fun getAmbientColor(): Int {
        // Overcast skies use a base color, chosen by thunderstorm, multiplied by the cached light
        // color. Otherwise the ambient curve at the sun's elevation is used.
        if (weather.sky.isOvercast) {
            var color = if (landscapeContext.getWeather().sky.thunderstorm.have()) {
                10729932
            } else {
                12375531
            }
            val lightColor = computeLightColor()
            color = ColorUtil.multiply(color, lightColor)
            return color
        }
        val elevation = landscapeContext.getAstro().sunMoonState.sun.elevation
        return nightColorMap[elevation.toFloat()] as Int
    }

    companion object {
    }

    fun refreshColor() {
        updateCurrentColor()
    }

    /**
     * Marks the cached light color stale and flags light as changed, without recomputing it.
     */
    fun markStale() {
        // Unlike invalidate, this also flags light, so listeners are told of a change even though
        // no color is recomputed here.
        computed = false
        landscapeContext.getOrCreateDelta().light = true
    }
}
