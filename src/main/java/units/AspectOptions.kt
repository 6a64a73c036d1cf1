package units

/**
 * The units each aspect can be shown in, keyed by unit id in the order the units screen lists
 * them; each maps the aspect's base value (°C, hPa, m/s, m) to that unit.
 */
class AspectOptions {
    private val options: Map<String, Map<String, (Double) -> Double>> = mapOf(
        "temperature" to linkedMapOf(
            "c" to { v: Double -> v },
            "f" to { v: Double -> v * 9 / 5 + 32 }),
        "pressure" to linkedMapOf(
            "hpa" to { v: Double -> v },
            "mbar" to { v: Double -> v },
            "mmhg" to { v: Double -> v * 0.750062 },
            "inhg" to { v: Double -> v * 0.0295300 }),
        "wind_speed" to linkedMapOf(
            "mps" to { v: Double -> v },
            "kph" to { v: Double -> v * 3.6 },
            "mph" to { v: Double -> v / 0.44704 },
            "knot" to { v: Double -> v * 3.6 / 1.852 }),
        "distance" to linkedMapOf(
            "km" to { v: Double -> v / 1000 },
            "m" to { v: Double -> v },
            "mile" to { v: Double -> v / 1609.344 },
            "foot" to { v: Double -> v / 0.3048 }))

    fun getOptions(aspectId: String): Map<String, Any> = options[aspectId] ?: emptyMap()

    internal fun convert(aspectId: String, unitId: String, value: Double): Double {
        val conversion = options[aspectId]?.get(unitId) ?: throw IllegalArgumentException("unknown unit, aspectId=$aspectId, unitId=$unitId")
        return conversion(value)
    }

    companion object {
        @JvmStatic
        val instance = AspectOptions()
    }
}
