package rs.lib.mp.color

/**
 * A color transform is 8 floats: the R, G, B, A multipliers, then the R, G, B, A offsets (0..1).
 * A channel c becomes c * multiplier + offset.
 */
object ColorTransforms {
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /**
     * out = first then second: multipliers multiply, and the first offsets are scaled by the
     * second multipliers. out may be first or second.
     */
    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray {
        for (i in 0 until 4) {
            val m2 = second[i]
            val offset = first[i + 4] * m2 + second[i + 4]
            out[i] = first[i] * m2
            out[i + 4] = offset
        }
        return out
    }

    /**
     * Applies second after target, in place.
     */
    @JvmStatic
    fun concat(target: FloatArray, second: FloatArray): FloatArray = concat(target, second, target)

    /**
     * Multiplies the RGB channels by the color, and alpha by alpha; offsets are cleared.
     */
    @JvmStatic
    @JvmOverloads
    fun setTint(ct: FloatArray, color: Int, alpha: Float = 1f) {
        ct[0] = ((color shr 16) and 0xff) / 255f
        ct[1] = ((color shr 8) and 0xff) / 255f
        ct[2] = (color and 0xff) / 255f
        ct[3] = alpha
        ct[4] = 0f
        ct[5] = 0f
        ct[6] = 0f
        ct[7] = 0f
    }

    /**
     * Moves the RGB channels towards the color by amount: 0 leaves them, 1 replaces them with it.
     * Alpha is left as it is.
     */
    @JvmStatic
    @JvmOverloads
    fun tint(ct: FloatArray, color: Int, amount: Float = 1f) {
        val keep = 1f - amount
        ct[0] = keep
        ct[1] = keep
        ct[2] = keep
        ct[4] = ((color shr 16) and 0xff) / 255f * amount
        ct[5] = ((color shr 8) and 0xff) / 255f * amount
        ct[6] = (color and 0xff) / 255f * amount
    }

    /**
     * Paints the RGB channels with the color (the offsets), whatever they were; alpha is
     * multiplied by alpha.
     */
    @JvmStatic
    fun setColor(ct: FloatArray, color: Int, alpha: Float) {
        ct[0] = 0f
        ct[1] = 0f
        ct[2] = 0f
        ct[3] = alpha
        ct[4] = ((color shr 16) and 0xff) / 255f
        ct[5] = ((color shr 8) and 0xff) / 255f
        ct[6] = (color and 0xff) / 255f
        ct[7] = 0f
    }

    @JvmStatic
    fun setAlpha(ct: FloatArray, alpha: Float) {
        ct[3] = alpha
        ct[7] = 0f
    }

    /**
     * Scales the RGB multipliers and offsets of target by the light's RGB multipliers, in place.
     */
    @JvmStatic
    fun multiply(target: FloatArray, light: FloatArray) {
        for (i in 0 until 3) {
            target[i] *= light[i]
            target[i + 4] *= light[i]
        }
    }

    /**
     * Lights with the color (its RGB multiplies), then lays the air's light (0xAARRGGBB) over it
     * by the light's alpha; alpha is 1.
     */
    @JvmStatic
    fun applyLight(ct: FloatArray, color: Int, airLight: Int) {
        mixLight(ct, color, airLight, 1f)
    }

    /**
     * As applyLight, with the given alpha.
     */
    @JvmStatic
    fun mixLight(ct: FloatArray, color: Int, airLight: Int, alpha: Float) {
        val a = ((airLight ushr 24) and 0xff) / 255f
        val keep = 1f - a
        ct[0] = ((color shr 16) and 0xff) / 255f * keep
        ct[1] = ((color shr 8) and 0xff) / 255f * keep
        ct[2] = (color and 0xff) / 255f * keep
        ct[3] = alpha
        ct[4] = ((airLight shr 16) and 0xff) / 255f * a
        ct[5] = ((airLight shr 8) and 0xff) / 255f * a
        ct[6] = (airLight and 0xff) / 255f * a
        ct[7] = 0f
    }
}
