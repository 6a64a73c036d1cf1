package search

/**
 * The location search list's settings: its name, whether personalized ads may show in it, and
 * the debug flag.
 */
class SearchHelper(val personalizedAds: Boolean) {
    var name: String? = null
    var debug = false
        private set

    fun setDebug(value: Boolean) {
        debug = value
    }

    fun clear() {
        name = null
    }
}
