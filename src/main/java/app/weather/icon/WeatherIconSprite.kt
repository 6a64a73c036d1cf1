/*
 * Draws a weather icon chosen from the moment weather and a day flag, taking the texture from
 * subTextures by icon id. Precipitation and thunderstorm icons get a second cloud bitmap drawn
 * with them. Both bitmaps dim to 0.6 alpha when a precipitation probability is known and at most
 * 0.5. The bitmaps are created on first need and reused afterwards by swapping texture regions.
 */
package app.weather.icon

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureRegion
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconSprite(private val subTextures: Array<TextureRegion>): UiControl() {
    private var currentIcon: Bitmap2? = null
    private var cloudIcon: Bitmap2? = null
    @JvmField
    var currentIconId = -1
    private var precipitationProbability: Float = Float.NaN

    /**
     * The icon's scale, on both axes.
     */
    var iconScale: Float
        get() = getScale()
        set(value) = setScale(value)

    private fun showIcon(iconId: Int) {
        // Hiding keeps the bitmaps and currentIconId, so showing the same id again only makes the
        // sprite visible.
        val enabled = iconId != WeatherIcon.UNSUPPORTED && iconId != -1
        setVisible(enabled)
        if (!enabled) return
        // A repeated id also skips the alpha and cloud steps below, so later dimming relies on
        // setPrecipitationProbability.
        if (currentIconId == iconId) return
        currentIconId = iconId
        val textureRegion = subTextures[iconId]
        var icon = currentIcon
        if (icon == null) {
            icon = Bitmap2(textureRegion)
            icon.setSourceMode(2)
            addChild(icon)
            currentIcon = icon
        } else {
            icon.setTextureRegion(textureRegion)
        }
        // Alpha is reset to full here, and for non-cloud icons it stays full until
        // setPrecipitationProbability applies a new value.
        icon.setAlpha(1f)
        if (WeatherIcon.INSTANCE.isPrecipitation(iconId) || iconId == WeatherIcon.THUNDERSTORM) {
            var cloudIcon = cloudIcon
            if (cloudIcon == null) {
                val region = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                cloudIcon = Bitmap2(region)
                cloudIcon.setSourceMode(2)
                addChild(cloudIcon)
                this.cloudIcon = cloudIcon
            }
            // Thunderstorms use their own cloud texture; every other precipitation icon uses the
            // plain precipitation cloud.
            val cloudRegionId = if (iconId == WeatherIcon.THUNDERSTORM) WeatherIcon.THUNDERSTORM_CLOUD else WeatherIcon.PRECIPITATION_CLOUD
            cloudIcon.setTextureRegion(subTextures[cloudRegionId])
            cloudIcon.setVisible(true)
            applyAlpha()
        } else cloudIcon?.setVisible(false)
        // The sprite takes the size of the main icon, not the cloud.
        setSize(icon.width, icon.height)
    }

    // Icons are dimmed when the precipitation probability is known and low
    private fun applyAlpha() {
        // For example, 0.3 gives 0.6 alpha, while 0.8 or NaN gives 1.
        val alpha = if (precipitationProbability.isNaN() || precipitationProbability > .5f) 1f else .6f
        currentIcon?.setAlpha(alpha)
        cloudIcon?.setAlpha(alpha)
    }

    fun getPrecipitationProbability() = precipitationProbability

    fun setWeather(weather: MomentWeather, isDay: Boolean) {
        // The icon is shown first, so bitmaps created for a new icon receive the dimming applied
        // on the next line.
        var iconId = CoreStage.instance.weatherIconPicker.pickForDayTime(weather, isDay)
        showIcon(iconId)
        setPrecipitationProbability(if (weather.sky.precipitation.have()) weather.sky.precipitation.probability else Float.NaN)
    }

    fun setPrecipitationProbability(probability: Float) {
        // NaN never equals NaN, so setting NaN again still reapplies the alpha.
        if (precipitationProbability == probability) return
        precipitationProbability = probability
        applyAlpha()
    }
}
