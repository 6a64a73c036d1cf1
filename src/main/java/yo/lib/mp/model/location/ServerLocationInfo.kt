/*
 * Holds a location's description as read from a server JSON node: identity, coordinates,
 * elevation, time zone, season map, digests, provider ids, a station and a landscape list.
 * readJson calls readServerNode for the core fields and then adds provider ids and the station,
 * and writeJson writes back under the same keys. Every accessor that calls assertThread must run
 * on the owning thread. Changing the station or a provider id, or calling discardDigest, raises
 * isInvalid, and only apply lowers it. copy and setContent build a second instance whose station,
 * position and season map are copied, while landscape items are shared.
 */
package yo.lib.mp.model.location

import json.asJsonObject
import json.asJsonPrimitive
import json.toJsonPrimitive
import app.core.CrashReporter
import app.core.Logger
import app.time.DateFormat2
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.thread.ThreadObject
import geo.EarthPosition
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * Location info received from the server.
 */
class ServerLocationInfo : ThreadObject {
    lateinit var id: String
        private set
    lateinit var name: String
        private set
    lateinit var path: String
        private set

    /**
     * Set to true by the stationInfo setter, setProviderId and discardDigest, and cleared only by
     * apply.
     */
    var isInvalid: Boolean = false
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Station info received from the server.
     */
    var stationInfo: StationInfo? = null
        set(value) {
            assertThread()
            // Assigning the same instance, or a station with the same id as the current one, keeps
            // the old object and leaves isInvalid unchanged. For example, replacing station "A"
            // with a fresh object whose id is also "A" changes nothing.
            if (field === value) {
                return
            }
            if (value != null && field != null && field!!.id == value.id) {
                return
            }
            field = value
            isInvalid = true
        }
    get() {
            assertThread()
            return field
        }

    var featureCode: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    /**
     * readServerNode sets this only when e_time_zone parses to a number, so an unparsable value
     * keeps the previous zone, which starts at 0.
     */
    var timeZone = 0f
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    /**
     * NaN means no elevation, and writeJson then omits the key.
     */
    var elevation = Float.NaN.toDouble()
    lateinit var earthPosition: EarthPosition
        private set
    /**
     * Season map from the server, or the default one for the hemisphere
     */
    var seasonMap: SeasonMap? = null
        get() {
            assertThread()
            return field
        }
        private set
    /**
     * Server generated digest
     */
    var digest: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null

    /**
     * Server generated city digest [e_city_digest]
     */
    var cityDigest: String? = null
        private set
    var landscapeItems: Array<LandscapeItem>? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            field = value
        }
    /**
     * Set only by readServerNode when a landscape item's geonameId equals id. It is never reset
     * when no item matches, so an earlier value can remain.
     */
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * City id. When present, the server location is a district inside a city.
     */
    var cityId: String? = null
        private set

    /**
     * Without a node, id, name, path and earthPosition stay uninitialized until readServerNode or
     * setContent runs, and reading them earlier throws.
     */
    constructor(jo: JsonObject? = null) : super() {
        if (jo != null) {
            readServerNode(jo)
        }
    }

    /**
     * Returns a new array holding the same LandscapeItem references, so both instances share and
     * mutate the same items.
     */
    private fun cloneItems(array: Array<LandscapeItem>?): Array<LandscapeItem>? {
        if (array == null) return null
        val result = array.copyOf()
        var i = 0
        var j = 0
        val n = array.size
        while (i < n) {
            result[j] = array[i]
            j++
            i++
        }
        return result
    }

    /**
     * Reads earthPosition, so it may be used only after the position is set, as readServerNode
     * does before building the season map.
     */
    private val defaultSeasonMapText: String
        get() {
            assertThread()
            // Latitude 0 counts as northern hemisphere. The southern map swaps the seasons.
            return if (earthPosition.latitude >= 0) {
                "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
            } else {
                "03.10:autumn/06.01:winter/10.01:spring/11.05:summer"
            }
        }

    fun apply() {
        assertThread()
        isInvalid = false
    }

    fun copy(): ServerLocationInfo {
        assertThread()
        // setContent assigns stationInfo through its setter, so a copy of an instance that has a
        // station starts with isInvalid set to true.
        return ServerLocationInfo().also { it.setContent(this) }
    }

    fun discardDigest() {
        assertThread()
        digest = ""
        isInvalid = true
    }

    /**
     * Sealing also seals the station, so a sealed instance's station cannot be changed through it.
     */
    override fun doSeal() {
        stationInfo?.seal()
    }

    /**
     * An explicit landscapeId is resolved through LandscapeServer. Without one, an airport feature
     * code selects the built-in airport landscape, and anything else gives null.
     */
    fun findLandscapeId(): String? {
        assertThread()
        val landscapeId = landscapeId
        return if (landscapeId == null) {
            if (FEATURE_CODE_AIRP == featureCode) "com.yowindow.airport" else null
        } else {
            LandscapeServer.resolvePhotoLandscapeUrl(landscapeId)
        }
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" always maps to a fixed provider and is not stored. An unknown request id is
        // recorded before the exception is thrown.
        return when (requestId) {
            "current" -> _currentProviderId
            "nowcasting" -> "foreca-nowcasting"
            "forecast" -> _forecastProviderId
            else -> {
                CrashReporter.setStringKey("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    val isDistrict: Boolean
        get() {
            assertThread()
            return cityId != null
        }

    /**
     * Returns readServerNode's result, which is false when latitude or longitude is missing.
     * Provider ids and the station are still read in that case. A station without an id is
     * reported but kept.
     */
    fun readJson(jo: JsonObject): Boolean {
        assertThread()
        val isReady = readServerNode(jo)
        _currentProviderId = JsonHelpers.getString(jo, "currentProviderId")
        _forecastProviderId = JsonHelpers.getString(jo, "forecastProviderId")
        val tsJo = JsonHelpers.getObject(jo, "station")
        stationInfo = StationInfo.fromJson(tsJo)
        val stationInfo = stationInfo
        if (stationInfo != null && stationInfo.id == null) {
            CrashReporter.setStringKey("serverLocationId", id)
            CrashReporter.recordException(IllegalStateException("Station parse error, id is null"))
        }
        return isReady
    }

    /**
     * A missing id, name or path throws. When a coordinate is missing, the method returns false
     * after id, name, path, cityId and cityDigest are already overwritten. Position, time zone,
     * season map, digest, feature code and landscapes then keep their previous values.
     */
    fun readServerNode(jo: JsonObject): Boolean {
        assertThread()
        id = LocationId.normalizeIdOrNull(JsonHelpers.getString(jo, "id")) ?: error("Required value was null.")
        name = JsonHelpers.getString(jo, "name") ?: error("name is null")
        path = JsonHelpers.getString(jo, "path") ?: error("path is null")
        cityId = JsonHelpers.getString(jo, "city")
        // A city equal to the location's own id, such as id "123" with city "123", is reported and
        // dropped, so isDistrict stays false.
        if (LocationId.normalizeIdOrNull(id) == LocationId.normalizeIdOrNull(cityId)) {
            CrashReporter.setStringKey("cityId", cityId)
            CrashReporter.recordException(IllegalStateException("cityId matches regionId"))
            cityId = null
        }
        cityDigest = JsonHelpers.getString(jo, "e_city_digest")
        var v1 = JsonHelpers.getFloat(jo, "latitude")
        var v2 = JsonHelpers.getFloat(jo, "longitude")
        if (v1.isNaN() || v2.isNaN()) {
            return false
        }
        earthPosition = EarthPosition(v1, v2)
        elevation = JsonHelpers.getFloat(jo, "elevation").toDouble()
        val ts = JsonHelpers.getString(jo, "e_time_zone")
        val tz = DateFormat2.parseTimeZone(ts)
        if (!tz.isNaN()) {
            timeZone = tz
        }

        // This must follow the earthPosition assignment because the default map depends on
        // latitude.
        seasonMap = SeasonMap(JsonHelpers.getString(jo, "season_map") ?: defaultSeasonMapText)
        digest = JsonHelpers.getString(jo, "e_digest")
        featureCode = JsonHelpers.getString(jo, "feature_code")
        // If "landscapes" is absent, landscapeItems keeps its previous value. The first item whose
        // geonameId matches id supplies landscapeId.
        val jo2 = JsonHelpers.getObject(jo, "landscapes")
        if (jo2 != null) {
            landscapeItems = readJsonLandscapes(jo2)
            if (landscapeItems != null) {
                for (i in landscapeItems!!.indices) {
                    val item = landscapeItems!![i]
                    if (id == item.geonameId) {
                        landscapeId = item.shortId
                        break
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns null when "l" is missing, and the caller then stores null as the item list. Items
     * without an id are reported and skipped. A missing "v" gives version 1.
     */
    private fun readJsonLandscapes(jo: JsonObject): Array<LandscapeItem>? {
        assertThread()
        val value: JsonElement? = JsonHelpers.getByPath(jo, "l")
        if (value == null) {
            CrashReporter.recordException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        // A single landscape object is wrapped into a one-element array. A node that is neither an
        // array nor an object fails the cast.
        val rootJa = if (value is JsonArray) value else JsonArray(listOf(value as JsonObject))
        val size = rootJa.size
        val result = mutableListOf<LandscapeItem>()
        for (i in 0 until size) {
            val ljo = asJsonObject(rootJa[i])
            val item = LandscapeItem()
            val shortId = JsonHelpers.getString(ljo, "id")
            if (shortId == null) {
                CrashReporter.setStringKey("locationId", id)
                CrashReporter.recordException(IllegalStateException("shortId is null"))
                continue
            }
            item.shortId = shortId

            item.name = JsonHelpers.getString(ljo, "name")
            item.geonameId = LocationId.normalizeIdOrNull(JsonHelpers.getString(ljo, "geoname_id"))
            item.version = JsonHelpers.getIntOrDefault(ljo, "v", 1)
            val ja2 = JsonHelpers.getArray(ljo, "views")
            if (ja2 != null) {
                val n2 = ja2.size
                val a2 = arrayOfNulls<String>(n2)
                for (j in 0 until n2) {
                    val v = asJsonPrimitive(ja2[j])
                    a2[j] = v.content
                }
                // The loop fills every slot, so the null check passes.
                item.views = a2.requireNoNulls()
            }
            result += item
        }
        return result.toTypedArray()
    }

    /**
     * Everything except isInvalid is copied, although the stationInfo setter may still raise it.
     * Station, position and season map get their own copies. The item array is new, but the items
     * are shared.
     */
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        id = ob.id
        name = ob.name
        path = ob.path
        cityId = ob.cityId
        cityDigest = ob.cityDigest
        timeZone = ob.timeZone
        digest = ob.digest
        featureCode = ob.featureCode
        _currentProviderId = ob._currentProviderId
        _forecastProviderId = ob._forecastProviderId
        landscapeId = ob.landscapeId
        landscapeItems = cloneItems(ob.landscapeItems)
        stationInfo = ob.stationInfo?.copy()
        earthPosition = ob.earthPosition.copy()
        elevation = ob.elevation
        seasonMap = ob.seasonMap?.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // An unchanged value neither stores nor invalidates. For "nowcasting", passing
        // "foreca-nowcasting" returns here silently, while any other value reaches the else branch
        // and throws.
        if (getProviderId(requestId) == providerId) {
            return
        }
        when (requestId) {
            "current" -> _currentProviderId = providerId
            "forecast" -> _forecastProviderId = providerId
            else -> {
                CrashReporter.setStringKey("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
        isInvalid = true
    }

    /**
     * Uses the keys readServerNode and readJson read. Latitude, longitude and elevation are
     * written as strings, and elevation is skipped when NaN.
     */
    fun writeJson(jo: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelpers.putString(jo, "id", id)
        JsonHelpers.putString(jo, "name", name)
        JsonHelpers.putString(jo, "path", path)
        JsonHelpers.putString(jo, "city", cityId)
        JsonHelpers.putString(jo, "e_city_digest", cityDigest)
        JsonHelpers.putString(jo, "latitude", earthPosition.latitude.toString())
        JsonHelpers.putString(jo, "longitude", earthPosition.longitude.toString())
        if (!elevation.isNaN()) {
            JsonHelpers.putString(jo, "elevation", elevation.toString())
        }
        JsonHelpers.putString(jo, "e_time_zone", DateFormat2.formatTimeZone(timeZone))
        if (seasonMap == null) {
            Logger.severe("seasonMap is null")
        }
        JsonHelpers.putString(jo, "season_map", seasonMap.toString())
        JsonHelpers.putString(jo, "e_digest", digest)
        JsonHelpers.putString(jo, "feature_code", featureCode)
        JsonHelpers.putString(jo, "currentProviderId", _currentProviderId)
        JsonHelpers.putString(jo, "forecastProviderId", _forecastProviderId)
        val stationInfo = stationInfo
        if (stationInfo != null) {
            val tsJo = mutableMapOf<String, JsonElement>()
            JsonHelpers.putObject(jo, "station", JsonObject(tsJo))
            stationInfo.writeJson(tsJo)
        }
        writeJsonLandscapes(jo)
    }

    /**
     * Writes nothing when there are no items. Each item is written inside its own try, so an item
     * that fails, for example with an unset shortId, is reported and left out while the rest are
     * still written.
     */
    private fun writeJsonLandscapes(jo: MutableMap<String, JsonElement>) {
        assertThread()
        val landscapeItems = landscapeItems ?: return
        val landscapesJo = mutableMapOf<String, JsonElement>()
        jo["landscapes"] = JsonObject(landscapesJo)

        val ja = mutableListOf<JsonElement>()
        landscapesJo["l"] = JsonArray(ja)
        for (landscapeItem in landscapeItems) {
            try {
                val ljo = mutableMapOf<String, JsonElement>()
                JsonHelpers.putString(ljo, "id", landscapeItem.shortId)
                JsonHelpers.putString(ljo, "name", landscapeItem.name)
                JsonHelpers.putString(ljo, "geoname_id", landscapeItem.geonameId)
                JsonHelpers.putInt(ljo, "v", landscapeItem.version)
                landscapeItem.views?.let {
                    JsonHelpers.putArray(ljo, "views", JsonArray(it.map {it.toJsonPrimitive()}))
                }
                ja.add(JsonObject(ljo))
            } catch (e: Exception) {
                CrashReporter.recordException(e)
            }
        }
    }

    /**
     * Equality and hash depend only on shortId, so two items with the same id but different views
     * or versions count as equal.
     */
    class LandscapeItem {
        var isNew: Boolean = false
        var isReloadRequired: Boolean = false
        lateinit var shortId: String
        @JvmField
        var name: String? = null
        var geonameId: String? = null
        @JvmField
        var version = 1
        @JvmField
        var views: Array<String>? = null

        /**
         * Returns false when views is null.
         */
        fun hasView(viewId: String): Boolean {
            var has = false
            if (views != null) {
                for (s in views!!) {
                    if (s == viewId) {
                        has = true
                        break
                    }
                }
            }
            return has
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }
            other as LandscapeItem
            return shortId == other.shortId
        }
    }

    companion object {
        const val FEATURE_CODE_AIRP: String = "AIRP"
        const val FEATURE_CODE_ADM: String = "ADM"
        const val FEATURE_CODE_PPLX: String = "PPLX"
    }
}
