package yo.lib.mp.model.weather

/**
 * How the landscape draws each precipitation intensity ("light", "regular", "heavy"): the rain
 * sheet's alpha and the snow sheet's density.
 */
object PrecipitationStyles {
    class RainStyle(@JvmField val alpha: Float)

    /**
     * An unknown intensity is drawn as regular rain.
     */
    @JvmField
    val RAIN = mapOf(
        "light" to RainStyle(0.5f),
        "regular" to RainStyle(0.75f),
        "heavy" to RainStyle(1f),
        "unknown" to RainStyle(0.75f),
    )

    /**
     * The same densities as Precipitation.resolveDensity().
     */
    @JvmField
    val SNOW_DENSITIES = mapOf(
        "light" to 0.25f,
        "regular" to 0.5f,
        "heavy" to 1f,
    )
}
