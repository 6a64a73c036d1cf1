package units

/**
 * The symbol a unit is shown with, beside a value and in the units screen's lists.
 */
object UnitLabels {
    private val labels = mapOf(
        "c" to "°C", "f" to "°F",
        "hpa" to "hPa", "mbar" to "mbar", "mmhg" to "mmHg", "inhg" to "inHg",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "knot" to "kn",
        "km" to "km", "m" to "m", "mile" to "mi", "foot" to "ft")

    @JvmStatic
    fun getLabel(unitId: String): String = labels[unitId] ?: unitId
}
