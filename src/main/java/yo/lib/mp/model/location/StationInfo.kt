/*
 * Holds one weather station's id, name, type, position and distance, and reads it from and writes
 * it to JSON maps. fromJson builds an instance and keeps it only when readJson finds an id, and
 * copy clones most fields. The setters and the JSON methods call assertThread, so an instance is
 * meant to be used from the thread that ThreadObject ties it to. Ids and names are cleaned on the
 * way in: the id setter drops the deprecated prefix and names pass through stripAerisPrefix, while
 * cleanId strips Aeris prefixes from the id only when it is read.
 */
package yo.lib.mp.model.location

import app.core.CrashReporter
import geo.EarthPosition
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.thread.ThreadObject

@Suppress("PropertyName", "MemberVisibilityCanBePrivate", "unused")
class StationInfo private constructor():ThreadObject() {

    /**
     * The field is cleared first, so assigning null leaves the id null.
     */
    var id:String? = null
        set(value) {
          assertThread()
          field = null
          if (value != null) {
            var result = value
            // Ids stored in the old format carry the deprecated "pws:" prefix
            val i = result.indexOf(DEPRECATED_PWS_PREFIX)
            // When the prefix is found, the first four characters (the prefix's length) are
            // dropped, so "pws:KNYC1" becomes "KNYC1".
            if (i != -1) {
              result = result.substring(4)
            }
            field = result
          }

        }

    var earthPosition: EarthPosition? = null
        set(value) {
            assertThread()
            field = value
        }

    /**
     * NaN means unknown. readJson overwrites it on every successful read, and copy does not carry
     * it over.
     */
    var distanceKm = Float.NaN
        set(value) {
            assertThread()
            field = value
        }

    companion object {
        const val TYPE_PWS = "pws"
        const val TYPE_METAR = "metar"
        const val TYPE_MADIS = "madis"
        const val DEPRECATED_PWS_PREFIX = "pws:"
        const val AERIS_PWS_PREFIX = "PWS_"
        const val AERIS_MID_PREFIX = "MID_"

        /**
         * Both checks ignore case by upper-casing with Locale.ROOT, and they match only at the
         * start. PWS_ is removed first, then MID_ from what remains, so "pws_mid_AB" gives "AB"
         * and "MID_PWS_AB" gives "PWS_AB".
         */
        fun stripAerisPrefix(input: String): String {
          var result = input
          val upperCased = input.uppercase(Locale.ROOT)
          val pwsIndex = upperCased.indexOf(AERIS_PWS_PREFIX)
          if (pwsIndex == 0) {
            result = result.substring(4)
          }
          val upperCasedResult = result.uppercase(Locale.ROOT)
          val midIndex = upperCasedResult.indexOf(AERIS_MID_PREFIX)
          if (midIndex == 0) {
            result = result.substring(4)
          }
          return result
        }

        fun simplifyId(input: String): String {
            return stripAerisPrefix(input)
        }

        fun simplifyName(input: String): String {
            var result = input
            result = stripAerisPrefix(result)
            return result
        }

        @JvmStatic
        fun fromJson(jo: JsonObject?): StationInfo? {
            val stationInfo = StationInfo()
            val result = stationInfo.readJson(jo)
            return if (result) stationInfo else null
        }
    }

    /**
     * This is computed on each read from the stored id, so the stored id itself keeps any Aeris
     * prefix.
     */
    val cleanId: String?
        get() {
            val id = this.id
            return if (id == null) null else simplifyId(id)
        }

    var name: String? = null
        set(it) {
            assertThread()
            field = it
        }
    /**
     * Unlike the other properties, assigning type does not check the thread. readJson falls back
     * to TYPE_METAR when the JSON has no type.
     */
    var type: String = TYPE_METAR

    /**
     * distanceKm is not copied, so the copy starts at NaN. earthPosition is copied rather than
     * shared.
     */
    fun copy(): StationInfo {
        val result = StationInfo()
        result.id = id
        result.name = name
        result.type = type
        val earthPosition = this.earthPosition
        result.earthPosition = if (earthPosition == null) null else earthPosition.copy()
        return result
    }

    val simpleId: String?
        get() {
            return cleanId
        }

    /**
     * MADIS stations count as personal stations too.
     */
    fun isPws(): Boolean {
        assertThread()
        return this.type == TYPE_PWS || type == TYPE_MADIS
    }

    /**
     * When the id is missing, the whole JSON is attached to the crash report and the method
     * returns false before any field is changed.
     */
    fun readJson(jo: JsonObject?): Boolean {
        assertThread()
        if (jo == null) return false
        var id = JsonHelpers.getString(jo, "id")
        if (id == null) {
            CrashReporter.setStringKey("json", JsonHelpers.toJsonString(jo))
            CrashReporter.recordException(IllegalArgumentException("id is null"))
            return false
        }
        this.id = id
        this.type = JsonHelpers.getString(jo, "type") ?: TYPE_METAR
        id = JsonHelpers.getString(jo, "name")
        val name = if (id == null) null else simplifyName(id)
        this.name = name
        val latitude = JsonHelpers.getFloat(jo, "latitude")
        val longitude = JsonHelpers.getFloat(jo, "longitude")
        // The position is replaced only when both coordinates read as numbers; otherwise any
        // earlier position stays.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            earthPosition = EarthPosition(latitude, longitude)
        }

        distanceKm = JsonHelpers.getFloat(jo, "distance")
        return true
    }

    override fun toString(): String {
      return "id=$id, name=$name"
    }

    /**
     * Latitude and longitude are written as strings, while distance is written as a float. When
     * there is no position, neither coordinate key is written.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelpers.putString(map, "id", id)
        JsonHelpers.putString(map, "name", name)
        JsonHelpers.putString(map, "type", this.type)
        val earthPosition = this.earthPosition
        if (earthPosition != null) {
            JsonHelpers.putString(map, "latitude", earthPosition.latitude.toString())
            JsonHelpers.putString(map, "longitude", earthPosition.longitude.toString())
        }

        JsonHelpers.putFloat(map, "distance", distanceKm)
    }
}
