package yo.lib.gl.town.car

/**
 * The body colours each car model is painted in, one picked at random per car.
 */
object CarColor {
    @JvmField
    val TAXI = arrayOf(0xFFC000, 0x2B2B2B, 0xE8E8E8, 0x1F5FA8)
    @JvmField
    val MUSTANG = arrayOf(0xC0392B, 0x1B1B1B, 0x2E6DB4, 0xF2F2F2, 0xE67E22)
    @JvmField
    val BUG = arrayOf(0x6FB7E9, 0xF4D03F, 0xE74C3C, 0x82C46C, 0xF5F0E1)
    @JvmField
    val POBEDA = arrayOf(0x3B4A3F, 0x5B6770, 0x2C3E50, 0x7F3B2E, 0xBDB59A)
}
