/*
 * Drives one garland bulb, tinting it with its own color at a brightness that follows a triangle
 * wave. The wave uses the owning BulbArray's elapsed time and period, shifted by a random offset
 * per bulb. Construction makes the bulb non-interactive, tints any "glow" child white at the
 * array's glow strength, and starts the bulb at zero tint. update throttles redraws with an
 * accumulated speed counter and drops brightness below the array's threshold to zero.
 */
package app.lights

import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class Bulb(private val lights: BulbArray, dob: DisplayObject, color: Int) {
    private val target: DisplayObject = dob
    private var color: Int = 0xffffff
    /**
     * NaN marks a bulb that has never been drawn, so the first update always draws.
     */
    private var frame: Float = Float.NaN
    private var glow: DisplayObject? = null
    private var bulb: DisplayObject? = null
    private var timeOffset: Float = 0f

    init
    {
        this.color = color
        val c = (target as? DisplayObjectContainer)
        if (c != null)
        {
            c.setInteractive(false)
            bulb = c.getChildByNameOrNull("bulb")
            val glowChild = c.getChildByNameOrNull("glow")
            if (glowChild != null)
            {
                // Glow strength is read only here, so later changes to the array's glowStrength do
                // not reach bulbs that already exist.
                ColorTransforms.tint(glowChild.requestColorTransform(), 0xffffff, lights.glowStrength)
                glowChild.applyColorTransform()
            }
            glow = glowChild
        }

        if (target is Bitmap2)
        {
            target.setSourceMode(1)
        }

        ColorTransforms.tint(target.requestColorTransform(), this.color, 0f)
        target.applyColorTransform()
        timeOffset = Random.nextFloat()
    }

    fun setScale(value: Float) {
        this.target.setScaleX(value)
        this.target.setScaleY(value)
    }

    fun update() {
        // Accumulate speed per tick and redraw only once a whole step has passed
        val isFirst = this.frame.isNaN()
        if (!isFirst) {
            // Example: with speed 0.25 the bulb redraws on every fourth call; with a speed of 1 or
            // more it redraws on every call.
            this.frame += lights.speed
            if (this.frame < 1) {
                return
            }
        }
        this.frame = 0.0f
        // Example: elapsed 875, period 3500 and offset 0 give part 0.25 and intensity |0.5 - 1| =
        // 0.5.
        val part = (lights.elapsed.toDouble() / lights.period + this.timeOffset) % 1.0
        val intensity = abs(part * 2 - 1).toFloat()
        var brightness = 1.0f
        // Elapsed 0, as static styles force, gives full brightness before the threshold is
        // applied.
        if (lights.elapsed != 0L) {
            brightness = intensity
        }

        // Example: with threshold 0.5 and maxBrightness 1, 0.75 maps to 0.5, and anything below
        // 0.5 is off.
        if (brightness < lights.threshold) brightness = 0.0f else brightness = lights.maxBrightness * (brightness - lights.threshold) / (1 - lights.threshold)
        ColorTransforms.tint(target.requestColorTransform(), this.color, brightness)
        this.target.applyColorTransform()
    }
}
