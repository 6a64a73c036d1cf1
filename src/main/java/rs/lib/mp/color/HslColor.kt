package rs.lib.mp.color

/**
 * A color as hue (degrees, 0..360), saturation and lightness (0..1).
 */
class HslColor {
    private var hue = 0f
    private var saturation = 0f
    private var lightness = 0f

    fun getHue(): Float = hue

    fun setHue(value: Float) {
        hue = value
    }

    fun getSaturation(): Float = saturation

    fun setSaturation(value: Float) {
        saturation = value.coerceIn(0f, 1f)
    }

    fun getLightness(): Float = lightness

    fun setLightness(value: Float) {
        lightness = value.coerceIn(0f, 1f)
    }

    /**
     * Adds delta to the lightness, kept within 0..1.
     */
    fun shiftLightness(delta: Float) {
        setLightness(lightness + delta)
    }
}
