/*
 * Configures the river's animated water. doInitWater scales the fixed water bounds by vectorScale
 * and builds a wave sheet from the shared wave texture. When moon waves are on, it also derives a
 * narrower moon wave sheet from that sheet. The update hooks then set density and amplitude: the
 * main sheet's density is 0 whenever isNoWaveTemperature holds, and the moon sheet's amplitude
 * follows the square of the wind speed.
 */
package winter

import app.util.FadeMath
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForRiver
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import yo.lib.mp.gl.core.CoreStage

class RiverWaterPart : AnimatedWaterPart("river/waterPart_mc", null) {
    private val amplitudeInterpolator = Interpolator(
        arrayOf(
            InterpolatorPoint(0f, 0.002f),
            InterpolatorPoint(8f, 0.008f),
            InterpolatorPoint(15f, 0.001f)
        )
    )

    init {
        setWindToWaterColorInterpolator(WindToWaterColorInterpolatorForRiver())
    }

    override fun doAttach() {
        super.doAttach()
    }

    override fun doDetach() {
        super.doDetach()
    }

    override fun doInitWater() {
        val scale = vectorScale
        val b = waterBounds
        // Bounds are given unscaled; at vectorScale 2 they become 0, -4, 830, 130.
        water.bounds = Rectangle(b.x * scale, b.y * scale, b.width * scale, b.height * scale)
        setDistanceRange(1000f, 2000f)

        val texture = CoreStage.getInstance().coreTexturesRepo.waveTextureTask.requireBaseTexture()
        val waveSheet = WaveSheet(texture)
        water.waveSheet = waveSheet

        waveSheet.waveIdentityScale = 1.5f * scale
        waveSheet.periodMs = 800f
        waveSheet.waveShiftXDiameter = 120f
        waveSheet.focalLength = 120f
        waveSheet.eyeY = 140f * scale
        waveSheet.x = 230f * scale
        waveSheet.frontScreenWidth = 150f * scale
        waveSheet.frontZ = 100f
        waveSheet.backZ = 420f

        if (toShowMoonWaves) {
            // Built from the main sheet, then given a front width of 20 and a wave shift of 20,
            // against 150 and 120 on the main sheet.
            val moon = createMoonWaveSheetFromSource(waveSheet)
            moon.frontScreenWidth = 20f * scale
            moon.backZ = 420f
            moon.waveShiftXDiameter = 20f
            water.moonWaveSheet = moon
        }
    }

    override fun doUpdateMoonWaveSheet(msheet: WaveSheet) {
        val windSpeed = context.getWindSpeed()
        val windSpeed2 = windSpeed * windSpeed
        val maxWindSpeed2 = Math.pow(20.0, 2.0).toFloat()
        // Squared speed is mapped from the range 0 to 400 onto 0.4 to 0.7; a speed of 10 gives
        // 100, a quarter of the input range.
        val amplitude = FadeMath.interpolate(windSpeed2, 0f, maxWindSpeed2, 0.4f, 0.7f)
        msheet.density = 0.003f
        msheet.amplitude = amplitude
    }

    override fun doUpdateWaveSheet() {
        val windSpeed = context.getWindSpeed()
        val isNoWaveTemperature = isNoWaveTemperature()
        // When isNoWaveTemperature is true, density is 0 while amplitude still stays 0.5.
        val density = if (!isNoWaveTemperature) 0.0025000002f else 0f
        // Throws if doInitWater has not set a wave sheet, so that must run before any update.
        val waveSheet = water.waveSheet ?: throw IllegalStateException("Required value was null.")
        waveSheet.density = density
        waveSheet.amplitude = 0.5f
    }

    companion object {
        private val waterBounds = Rectangle(0f, -2f, 415f, 65f)
    }
}
