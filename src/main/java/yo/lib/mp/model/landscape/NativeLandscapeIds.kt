/*
 * Holds the string ids of the built-in landscapes, which all start with NATIVE_ID_PREFIX, exposes
 * their ordered list as IDS, and offers helpers that test an id for the prefix and strip it.
 */
package yo.lib.mp.model.landscape

import app.core.BuildConfig

object NativeLandscapeIds {
    /**
     * Release builds use this base order; init builds IDS from it.
     */
    private val ids = arrayOf<String>(
        ID_LANDSCAPE_VILLAGE,
        ID_LANDSCAPE_OCEAN,
        ID_LANDSCAPE_TOWN,
        ID_LANDSCAPE_VALLEY,
        ID_LANDSCAPE_AIRPORT,
        ID_LANDSCAPE_STATION,
        ID_LANDSCAPE_SKY,
        ID_LANDSCAPE_SEASIDE,
        ID_LANDSCAPE_AMERICANA,
        ID_LANDSCAPE_ORIENTAL
    )

    @JvmField
    val IDS: Array<String>

    /**
     * Debug builds insert the village2 id at index 1, just after village, giving 11 entries
     * instead of 10. Release builds get a copy, so changes to IDS leave ids untouched.
     */
    init {
        if (BuildConfig.isDebug) {
            val list = ArrayList<String>()
            list.addAll(ids)
            list.add(1, ID_LANDSCAPE_VILLAGE2)
            IDS = list.toTypedArray()
        } else {
            IDS = ids.copyOf()
        }
    }

    @JvmStatic
    fun isNative(id: String?): Boolean {
        // Returns true only when the prefix sits at position 0; null gives false.
        return id != null && id.indexOf(NATIVE_ID_PREFIX) == 0
    }

    @JvmStatic
    fun findShortId(fullId: String): String {
        // Throws RuntimeException when the prefix appears nowhere in fullId.
        if (fullId.indexOf(NATIVE_ID_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        } else {
            // 13 is the length of NATIVE_ID_PREFIX, so ID_LANDSCAPE_OCEAN yields "ocean".
            return fullId.substring(13)
        }
    }

    const val ID_LANDSCAPE_OCEAN: String = "com.yowindow.ocean"

    const val ID_LANDSCAPE_TOWN: String = "com.yowindow.town"

    const val ID_LANDSCAPE_VALLEY: String = "com.yowindow.valley"

    const val ID_LANDSCAPE_VILLAGE: String = "com.yowindow.village"

    const val ID_LANDSCAPE_VILLAGE2: String = "com.yowindow.village2"

    const val ID_LANDSCAPE_SKY: String = "com.yowindow.sky"

    const val ID_LANDSCAPE_AIRPORT: String = "com.yowindow.airport"

    const val ID_LANDSCAPE_STATION: String = "com.yowindow.station"

    const val ID_LANDSCAPE_SEASIDE: String = "com.yowindow.seaside"

    const val ID_LANDSCAPE_AMERICANA: String = "com.yowindow.americana"

    const val ID_LANDSCAPE_ORIENTAL: String = "com.yowindow.oriental"

    const val NATIVE_ID_PREFIX: String = "com.yowindow."
}
