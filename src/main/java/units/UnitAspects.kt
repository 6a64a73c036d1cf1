package units

/**
 * The aspects a unit system sets a unit for, in the order the units screen lists them.
 * "pressureLevel" is not a unit but the level ("sea" or "location") pressure is shown for.
 */
object UnitAspects {
    @JvmField
    val ids = arrayOf("temperature", "pressure", "pressureLevel", "wind_speed", "distance")

    @JvmField
    val labels = arrayOf("Temperature", "Pressure", "Display pressure for", "Wind speed", "Distance")
}
