/*
 * Draws snow or hail over the landscape with a SnowSheet that is built lazily. Weather or full
 * deltas run update, which resolves an intensity to a density, passes the mode and wind, and then
 * retints. Light-only deltas just retint. Most methods use sheet!!, so doContentVisible(true) must
 * create the sheet before any of them run.
 */
package app.interpolation

import app.core.CrashReporter
import app.core.Logger
import app.factory.SheetFactory
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeDisplayObject
import yo.lib.mp.model.weather.PrecipitationStyles
import yo.lib.mp.model.weather.part.Precipitation

class SnowBox(context: LandscapeContext) : LandscapeDisplayObject(context) {
    private var sheet: SnowSheet? = null
    /**
     * Colour buffer filled from the "air_snow" colours; only its first three entries reach the
     * sheet, so the sheet's fourth colour entry is left unchanged.
     */
    private val tint = ColorTransforms.create()

    private fun findWindSpeed(): Float {
        val windSpeed = landscapeContext.getWindSpeed()
        if (windSpeed.isNaN()) {
            Logger.severe("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            return 5f
        }
        return windSpeed
    }

    private fun updateTint() {
        landscapeContext.fillColorsFor(tint, 0f, "air_snow")
        // copy the RGB part into the sheet color
        System.arraycopy(tint, 0, this.sheet!!.color, 0, 3)
    }

    private fun update() {
        val precipitation: Precipitation = landscapeContext.momentModel.weather.sky.precipitation
        // Hail shares the snow sheet, and the precipitation mode passed below tells the two apart.
        val isVisible: Boolean = precipitation.isSnow || precipitation.isHail
        sheet!!.setVisible(isVisible)
        if (!isVisible) {
            return
        }

        // Fallback chain: a null intensity is logged and becomes "regular", and "unknown" becomes
        // "regular" silently.
        var intensity = precipitation.intensity
            if (intensity == null) {
                Logger.severe("Snow intensity is missing")
                intensity = "regular"
            }

            if (intensity == "unknown") {
                intensity = "regular"
            }

            // An intensity missing from the table is reported and replaced by "regular", whose
            // entry must exist or checkNotNull throws.
            var density = PrecipitationStyles.SNOW_DENSITIES.get(intensity)
            if (density == null) {
                CrashReporter.recordException(IllegalStateException("Unexpected intensity, intensity=${intensity}"))
                intensity = "regular"
                density = checkNotNull(PrecipitationStyles.SNOW_DENSITIES.get(intensity))
            }

            // A NaN table entry is logged and replaced with a density of 0.5.
            if (density.isNaN()) {
                Logger.severe("SnowBox.update(), invalid intensity. intensity = \"${intensity}\"")
                density = 0.5f
            }

            sheet!!.density = density

        sheet!!.mode = precipitation.mode

        val windSpeed = findWindSpeed()
        sheet!!.windSpeed = windSpeed

        updateTint()
    }

    override fun onModelChanged(e: DeltaEvent?) {
        val delta = checkNotNull(e).delta as LandscapeContextDelta
        // The wind is part of the weather.
        if (delta.all || delta.weather) {
            update()
        }
        else if (delta.light) {
            updateTint()
        }
    }

    override fun doContentPlay(value: Boolean) {
        sheet!!.isPlay = value
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) {
            sheet!!.isEnabled = false
            return
        }

        if (sheet == null) {
            // Starts hidden and is added as a child only after its flags are set; update then
            // decides visibility.
            sheet = SheetFactory.createSnowSheet(CoreStage.instance.coreTexturesRepo.snowTextureTask.requireBaseTexture())
            sheet!!.setVisible(false)
            sheet!!.isEnabled = isContentVisible()
            sheet!!.isPlay = isContentPlay()
            addChild(sheet!!)
        }
        update()
        sheet!!.isEnabled = true
    }

    override fun doDispose() {
        if (sheet != null && !sheet!!.isDisposed()) {
            sheet!!.dispose()
        }
        super.doDispose()
    }

    override fun doLayout() {
        sheet!!.setSize(width.toInt(), height.toInt())
        sheet!!.setX((width / 2).toFloat())
        sheet!!.setY((height / 2).toFloat())
    }
}
