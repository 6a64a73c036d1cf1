package clock

/**
 * The authority of the content provider that holds the alarm clock's alarms.
 */
object ClockProvider {
    var authority: String? = null
        private set

    @JvmStatic
    fun registerProvider(authority: String) {
        this.authority = authority
    }
}
