package yo.lib.gl.town.car

/**
 * Honk sounds of the cars (library sound names).
 */
object CarSound {
    @JvmField
    val CUTE = arrayOf("honk-cute")
}
