/*
 * Positions, scales, tints and fades one glow bitmap from the sky atlas using the landscape's sky
 * model, the weather's overcast phase and the fog color. Update hides the image when the sun or
 * sky is hidden, when the glow has no strength, or when overcast is exactly 1. Otherwise the sun's
 * point goes to global coordinates to read the landscape scale there, then back to local
 * coordinates for placement. Alpha is the product of an elevation curve, the distance factor, the
 * fog alpha, an overcast fade and the sky brightness.
 */
package app.landscape.glow

import app.util.FadeMath
import light.LightCurve
import model.SizeTable
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslConverter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Sun glow bitmap centred on the sun's screen position, redrawn whenever the sky model changes
 * while this sprite is on stage.
 */
class GlowSprite(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private val glowImage: Bitmap
    private val glowColor = HslColor()
    private val tempPoint = Point()
    private val alphaCurve = LightCurve()
    private val scaleCurve = SizeTable()
    private val updateListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            update()
        }
    }
    private var visibleState = true

    init {
        @Suppress("LeakingThis")
        val bitmap = Bitmap(landscapeView.yostage.coreTexturesRepo.skyAtlasTask.atlas.findRegion("glow"))
        // The pivot is centred so x and y put the image's centre on the sun, and the image stays
        // hidden until update decides otherwise.
        bitmap.pivotX = bitmap.width / 2
        bitmap.pivotY = bitmap.height / 2
        bitmap.isVisible = false
        addChild(bitmap)
        glowImage = bitmap
    }

    private fun update() {
        // The listener is attached only between doStageAdded and doStageRemoved, so update runs
        // while the sprite is on stage.
        val stage = stage ?: error("Required value was null.")
        val host = landscapeView.context
        val landscape = landscapeView

        val skyModel = landscape.skyModel
        if (!skyModel.isSunVisible || !landscape.isSkyVisible) {
            glowImage.isVisible = false
            return
        }

        skyModel.getSunPosition(tempPoint)
        landscape.container.localToGlobal(tempPoint, tempPoint)
        // Half the scaled sun size, converted to global units to match the global point.
        val distance = distanceLocalToGlobal(skyModel.getSunSize() * skyModel.scale / 2f)
        val globalFactor = landscape.getScaleAt(tempPoint.x, tempPoint.y, distance)
        val visibleGlow = skyModel.intensity * globalFactor
        val visible = visibleGlow > 0
        // Converts the point back to local coordinates, which the image position uses.
        landscape.container.globalToLocal(tempPoint, tempPoint)
        val x = tempPoint.x
        val y = tempPoint.y
        val overcast = host.getWeather().sky.overcastTransitionPhase
        val isShown = visible && overcast != 1.0f
        glowImage.isVisible = isShown
        if (!isShown) return
        val phase = skyModel.getSunElevation()

        val distanceFactor = computeDistanceFactor(visibleGlow)
        val temperature = 4500f
        val temperatureColor = host.fogModel.getSkyArgb(temperature)
        // The alpha byte of the color weakens the glow between 180 and 255
        var a = (temperatureColor shr 24 and 0xff).toFloat()
        if (a > 0) {
            a = FadeMath.fadeValue(a, 180f, 255f, 1f, 0f)
        } else a = 1f
        var alpha = alphaCurve.get(phase) * 0.8f * distanceFactor * a
        // An overcast of 0.25 halves the alpha, and 0.5 or more removes it.
        alpha *= 1f - 1f.coerceAtMost(2f * overcast)
        // Brightness 0 still leaves a tenth of the alpha, and brightness 1 keeps all of it.
        alpha *= 0.9f * skyModel.brightness + 0.1f
        val scale = scaleCurve.get(phase) * skyModel.scale * 15
        glowImage.scaleX = scale
        glowImage.scaleY = scale
        glowImage.x = x
        glowImage.y = y
        HslConverter.toHsl(skyModel.getSunColor(), glowColor)

        with(glowColor) {
            // Lightness fades the same way, halving at an overcast of 0.25.
            setLightness(getLightness() * (1f - 2f * overcast))
        }
        val glowRgb = HslConverter.toRgb(glowColor)
        val colorTransform = stage.v
        ColorTransforms.mixLight(colorTransform, glowRgb, temperatureColor, alpha)
        glowImage.setColorTransform(colorTransform)
    }

    /**
     * Subscribes and updates at once so the glow is right before the next change.
     */
    override fun doStageAdded() {
        landscapeView.skyModel.onChange.add(updateListener)
        update()
    }

    override fun doStageRemoved() {
        landscapeView.skyModel.onChange.remove(updateListener)
    }

    override fun setVisible(value: Boolean) {
        // Skips repeated calls with the same value.
        if (visibleState == value) return
        visibleState = value
        super.setVisible(value)
    }

    private fun computeDistanceFactor(factor: Float): Float {
        // For example, 0.9 gives 1 and 0.35 gives 0.5, while 0.1 gives about 0.14, which the next
        // step raises to 0.4, and 0 stays 0.
        var result = if ((factor > 0.7)) {
            1f
        } else {
            factor / 0.7f
        }
        // Non-zero factors are raised to at least 0.4
        if (result != 0f && result < 0.4) result = 0.4f
        return result
    }
}
