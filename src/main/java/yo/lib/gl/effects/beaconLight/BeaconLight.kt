package yo.lib.gl.effects.beaconLight

import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.cos

/**
 * A rotating beacon: the lamp, and its ray turning round the lamp's vertical axis, seen from the
 * side (the ray shortens and flips as it turns). [ctv] is the colour transform of both; call
 * [ctvUpdated] after filling it.
 */
class BeaconLight(private val lamp: Bitmap2, private val ray: Bitmap2) : DisplayObjectContainer() {
    @JvmField
    val ctv: FloatArray = ColorTransforms.create()

    /**
     * The ray's own width, before this light scales it.
     */
    private val rayWidth = ray.width
    private var vectorScale = 1f
    private var rayLength = 100f
    private var angle = 0f

    /**
     * Degrees the ray turns per second.
     */
    private var angleDelta = 90f

    init {
        addChild(ray)
        addChild(lamp)
        update()
    }

    fun setVectorScale(value: Float) {
        vectorScale = value
        update()
    }

    fun setRayLength(value: Float) {
        rayLength = value
        update()
    }

    fun setAngle(value: Float) {
        angle = value % 360f
        update()
    }

    fun setAngleDelta(value: Float) {
        angleDelta = value
    }

    fun tick(deltaMs: Long) {
        setAngle(angle + angleDelta * deltaMs / 1000f)
    }

    fun ctvUpdated() {
        DisplayUtil.applyColorTransform(lamp, ctv)
        DisplayUtil.applyColorTransform(ray, ctv)
    }

    private fun update() {
        val width = rayWidth
        if (width == 0f) return
        // The ray points right at 0 degrees and left at 180; at 90 and 270 it points at or away
        // from the viewer and shows no length.
        ray.setScaleX(rayLength / width * cos(Math.toRadians(angle.toDouble())).toFloat())
    }
}
