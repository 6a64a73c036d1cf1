package yo.lib.gl.effects.building.lights

import kotlin.random.Random

/**
 * The colours (0xRRGGBB) that a building's lit windows take, drawn at random from the palette of
 * the kind of room behind them: homes glow warm, offices and shops cold, duty rooms dim.
 */
object BlFactory {
    private val LIVING = intArrayOf(0xffd27f, 0xffc860, 0xffe0a0, 0xf5b85a, 0xfff1c8)
    private val BUSINESS = intArrayOf(0xe8f4ff, 0xd8ecff, 0xfffbe8, 0xc8e0f0)
    private val DUTY = intArrayOf(0xb0c8b8, 0xa8b8d0, 0xd8c890)
    private val DISTANT = LIVING + BUSINESS

    @JvmStatic
    fun randomiseLivingWindowColor(): Int = LIVING[Random.nextInt(LIVING.size)]

    @JvmStatic
    fun randomiseBusinessWindowColor(): Int = BUSINESS[Random.nextInt(BUSINESS.size)]

    @JvmStatic
    fun randomiseDutyWindowColor(): Int = DUTY[Random.nextInt(DUTY.size)]

    @JvmStatic
    fun randomiseDistantWindowColor(): Int = DISTANT[Random.nextInt(DISTANT.size)]
}
