package app.state

/**
 * Counter starts inactive; enabled defaults to true.
 */
class Counter(
    var count: Int,
    var enabled: Boolean = true,
) {
    var active: Boolean = false

    /**
     * True only at exactly zero; negative counts are not zero.
     */
    fun isZero(): Boolean {
        return count == 0
    }
}
