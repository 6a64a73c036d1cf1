/*
 * Keeps typed values under string keys in one mutable map. The put methods store the values as
 * they are, and the getters cast them back, so a key must be read with the type it was stored
 * with. The plain getters throw on an absent key. The Or getters and getString fall back to a
 * default or null instead.
 */
package app.util

class Bundle2 {

    private val entries: MutableMap<String, Any> = mutableMapOf()

    constructor()

    constructor(map: Map<String, Any>) {
        entries.putAll(map)
    }

    fun hasKey(key: String): Boolean = getMap().containsKey(key)

    fun putInt(key: String, value: Int) {
        entries[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        entries[key] = value
    }

    fun putAll(bundle: Bundle2) {
        entries.putAll(bundle.getMap())
    }

    @Suppress("UNCHECKED_CAST")
    fun getBoolean(key: String): Boolean {
        return entries[key] as Boolean
    }

    fun getBooleanOr(key: String, defaultValue: Boolean): Boolean = getOr(key, defaultValue)

    @Suppress("UNCHECKED_CAST")
    fun getInt(key: String): Int {
        return entries[key] as Int
    }

    fun putDouble(key: String, value: Double) {
        entries[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun getDouble(key: String): Double {
        return entries[key] as Double
    }

    fun getDoubleOr(key: String, defaultValue: Double): Double = getOr(key, defaultValue)

    @Suppress("UNCHECKED_CAST")
    fun getString(key: String): String? {
        if (!hasKey(key)) return null
        return entries[key] as String?
    }

    fun requireString(key: String): String = checkNotNull(getOr<String?>(key, null))

    fun putString(key: String, value: String) {
        entries[key] = value
    }

    fun getStringOr(key: String, defaultValue: String): String = getOr(key, defaultValue)

    /**
     * Returns the live backing map, not a copy, so putAll and any caller see later changes.
     */
    fun getMap(): Map<String, Any> = entries

    @Suppress("UNCHECKED_CAST")
    private fun <T> getOr(key: String, defaultValue: T): T = if (!entries.containsKey(key)) defaultValue else entries[key] as T
}
