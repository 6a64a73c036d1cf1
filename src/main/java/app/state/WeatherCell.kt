package app.state

/**
 * A weather cell starts inactive; enabled defaults to true.
 */
class WeatherCell(
    var iconId: Int,
    var enabled: Boolean = true,
) {
    var active: Boolean = false

    /**
     * True only at exactly zero; negative ids are not zero.
     */
    fun isZero(): Boolean {
        return iconId == 0
    }
}
