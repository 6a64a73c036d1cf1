/*
 * Draws rain over the landscape and plays a looping rain sound, both driven by the landscape
 * context's weather and sky light. onModelChanged runs update on full or weather deltas. update
 * shows or hides the sheet, passes it wind speed and density, then calls updateSound and
 * updateAlpha. A light-only delta reruns just the alpha. The sheet is created on the first
 * doContentVisible(true), and update and doLayout need it to exist by then.
 */
package app.interpolation

import app.core.CrashReporter
import app.core.Logger
import app.factory.SheetFactory
import app.graphics.math.SoundClip
import app.graphics.math.SoundFactory
import app.observable.LandscapeContext
import app.observable.LandscapeContextDelta
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeDisplayObject
import yo.lib.mp.model.weather.PrecipitationStyles
import yo.lib.mp.model.weather.part.Precipitation

class RainBox(context: LandscapeContext) : LandscapeDisplayObject(context) {
    lateinit var sheet: RainSheet
    private var soundLoop: SoundClip? = null
    /**
     * Last intensity passed to updateSound, where null means the rain sound is off; it lets
     * repeated calls with the same value do nothing.
     */
    private var intensity: String? = null
    /**
     * Maps sky brightness to a factor that updateAlpha multiplies by the rain style's alpha.
     */
    private val alphaByBrightness = KeyframeInterpolator()

    init {
        name = "rainBox"
    }

    private fun updateAlpha() {
        val brightness = ColorUtil.brightness(landscapeContext.skyLightModel.currentColor)
        val alphaByBrightnessFactor = alphaByBrightness.get(brightness) as Float
        val precipIntensity = landscapeContext.momentModel.weather.sky.precipitation.intensity
        if (precipIntensity != null) {
            // An intensity missing from the style table is reported and then treated as "regular",
            // so any non-null intensity still sets an alpha.
            var style = PrecipitationStyles.RAIN[precipIntensity]
            if (style == null) {
                CrashReporter.setStringKey("intensity", precipIntensity)
                CrashReporter.recordException(IllegalStateException("Unexpected rain intensity"))
                style = checkNotNull(PrecipitationStyles.RAIN["regular"])
            }
            // update texture alpha
            sheet.setAlpha(alphaByBrightnessFactor * style.alpha)
        }
        else {
            Logger.severe("RainBox, intensity = null, skipped")
        }
    }

    private fun updateSound(intensity: String?) {
        // The intensity is stored before the sound manager check, so a later call with the same
        // intensity returns here even if no clip was made.
        if (this.intensity == intensity) return
        this.intensity = intensity
        var gain = 1f

        if (intensity == null) {
            soundLoop?.enabled = false
        }
        else {
            // Without a sound manager no clip is created or changed.
            val soundManager = this.soundManager ?: return

            if (soundLoop == null) {
                val clip = SoundFactory.createStreamSound(soundManager, "yolib/rain_universal1.ogg")

                clip.priority = 10
                soundLoop = clip
            }

            when (intensity) {
                "light" -> gain = 0.3f
                "regular" -> gain = 0.6f
            }

            // Worked values: light gives 0.3 × 4 = 1.2 and regular gives 2.4. Any other intensity
            // keeps 1 and gives 4. After the clamp below, each of these yields a maxVolume of 1.
            gain = 4 * gain

            val loop = soundLoop ?: return
            // The volume is reset to 0 and maxVolume becomes the ceiling, clamped to the range 0
            // to 1.
            loop.volume = 0f
            loop.maxVolume = min(1f, max(0f, gain))
            loop.setPlaying(isContentPlay())
            loop.enabled = true
        }
    }

    private fun update() {
        val precipitation: Precipitation = landscapeContext.momentModel.weather.sky.precipitation
        val isRain = precipitation.isRain
        // Visibility is set before the early return, so the sheet hides as soon as rain stops and
        // updateSound(null) disables the clip.
        sheet.setVisible(isRain)

        if (!isRain) {
            updateSound(null)
            return
        }

        val intensity = precipitation.intensity
        val density = precipitation.resolveDensity()

        var windSpeed = landscapeContext.getWindSpeed()
        // An unknown wind falls back to 5, the same value a new sheet gets in doContentVisible.
        if (windSpeed.isNaN()) {
            Logger.severe("RainBox.findRainAngle(), wind speed is unknown.")
            windSpeed = 5f
        }

        sheet.windSpeed = windSpeed
        sheet.density = density

        updateSound(intensity)
        updateAlpha()
    }

    override fun onModelChanged(e: DeltaEvent?) {
        // The event must be non-null and carry a LandscapeContextDelta; otherwise this line
        // throws.
        val delta = checkNotNull(e).delta as LandscapeContextDelta
        // The wind is part of the weather.
        if (delta.all || delta.weather) {
            update()
        }

        // avoid "lateinit property sheet has not been initialized"
        if (!this::sheet.isInitialized) return

        // A light change only matters while rain is showing, so the alpha is skipped when the
        // sheet is hidden.
        if (delta.light && sheet.isVisible()) {
            updateAlpha()
        }
    }

    override fun doContentPlay(value: Boolean) {
        sheet.isPlay = value
        // The clip exists only after updateSound has seen a rain intensity with a sound manager
        // present.
        soundLoop?.run { this.setPlaying(value) }
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) {
            if (this::sheet.isInitialized) {
                sheet.isEnabled = false
            }
            return
        }
        if (!this::sheet.isInitialized) {
            // Built once, then kept hidden until update decides from the weather whether it is
            // raining.
            sheet = SheetFactory.createRainSheet(CoreStage.instance.coreTexturesRepo.rainTextureTask.requireBaseTexture())
            addChild(sheet)
            sheet.setVisible(false)
            sheet.isEnabled = isContentVisible()
            sheet.windSpeed = 5f
            sheet.isPlay = isContentPlay()
        }
        update()
        // Hiding only disables the sheet and keeps it, so showing again reuses it after a fresh
        // update.
        sheet.isEnabled = true
    }

    override fun doDispose() {
        if (soundLoop != null) {
            soundLoop!!.dispose()
        }
        // Skips a sheet that was never created or is already disposed.
        if (this::sheet.isInitialized && !sheet.isDisposed()) {
            sheet.dispose()
        }
        super.doDispose()
    }

    override fun doLayout() {
        // The sheet turns this width and height into their diagonal and is centred in the box.
        sheet.setSize(width.toInt(), height.toInt())
        sheet.setX(width / 2)
        sheet.setY(height / 2)
    }

    companion object
}
