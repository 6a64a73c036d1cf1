/*
 * Holds one location's settings on top of its server description (ServerLocationInfo) and adds
 * calendar, sun-position and country rules derived from the location path. Every accessor checks
 * the owning thread, so an instance must be used from one thread only. Setters record changes in a
 * pending LocationInfoDelta created by requestDelta(), and apply() sends that delta to onChange
 * listeners and clears it. District locations look up their city through LocationInfoCollection
 * and take its title and landscape from it. State is persisted with readJson/writeJson, and
 * copy/setContent build independent duplicates.
 */
package yo.lib.mp.model.location

import geo.EarthPosition
import geo.SunPositionCalculator
import json.JsonElements
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.thread.ThreadObject
import app.core.TimeUtils
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.Logger
import yo.lib.mp.model.location.climate.SeasonMap
import java.util.Calendar

/**
 * A null info leaves serverInfo uninitialized, so isComplete stays false until readJson creates
 * one.
 */
class LocationInfo(info: ServerLocationInfo?) : ThreadObject() {

    var isAutoDetected: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // Unchanged values return early, and this flag never requests a delta, so listeners
            // are not told when it changes.
            if (field == value) return
            field = value
        }

    private var _name: String? = null

    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // The literal text "null" is reported to the crash reporter and ignored, so the
            // previous value stays in place.
            if (value == "null") {
                CrashReporter.recordException(IllegalStateException("landscape id is null string"))
                return
            }
            if (field == value) return
            field = value
            // Marks the whole location as changed; nothing is sent until apply() is called.
            requestDelta().all = true
        }

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null


    var seasonId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * Accessing this before it is initialized throws, which is why readJson creates it when it is
     * missing.
     */
    lateinit var serverInfo: ServerLocationInfo

    var isDemo = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }

    /**
     * For district location info, returns city location info referenced by it.
     */
    var cityInfo: LocationInfo? = null
        /**
         * Filled lazily by requestCityInfo() and replaced by setContent(); it stays null for
         * non-district locations.
         */
        private set

    private var delta: LocationInfoDelta? = null

    var stationInfo: StationInfo? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // Compares by identity, so an equal but distinct StationInfo still counts as a change.
            if (field === value) return
            field = value
            // Flags only the station part of the pending delta, not the whole location.
            requestDelta().setStationInfo(true)
        }

    @JvmField
    var onChange = Signal<Event2>()

    init {
        // Main constructor
        if (info != null) {
            this.serverInfo = info
        }
    }

    private val independenceDate: Long
        get() {
            assertThread()
            // Only the month and day of these dates are used by isNotableDate; 0 means no date is
            // known, and isNotableDate then returns false.
            return when (countryId) {
                // Russian Federation
                "2017370" -> TimeUtils.date(2000, 6, 12)
                "6251999" -> TimeUtils.date(2000, 7, 1)
                "6252001" -> TimeUtils.date(2000, 7, 4)
                else -> 0L
            }
        }

    private val isOrthodoxCountry: Boolean
        get() {
            assertThread()
            // Decides which Easter rule isNotableDate uses: CIS countries plus these two ids count
            // as Orthodox.
            return isCis() || countryId == "3194884" || countryId == "6290252"
        }

    /**
     * Resolves the city once through LocationInfoCollection and caches it in cityInfo. It throws
     * if this is not a district, if cityId is missing, or if the resolved city is itself a
     * district.
     */
    private fun requestCityInfo(): LocationInfo {
        assertThread()
        if (!serverInfo.isDistrict) {
            throw IllegalStateException("Not a district")
        }
        var cityInfo = cityInfo
        if (cityInfo == null) {
            var cityId = checkNotNull(serverInfo.cityId)
            cityId = LocationId.normalizeId(cityId)
            cityInfo = LocationInfoCollection.get(cityId)
            if (cityInfo.serverInfo.isDistrict) throw IllegalStateException("city must not be a district")
            this.cityInfo = cityInfo
        }
        return cityInfo!!
    }

    /**
     * Apply previously requested change.
     */
    fun apply() {
        assertThread()
        // With no pending changes, apply() does nothing and dispatches no event.
        val delta = delta
            ?: // nothing to do
            return
        val event = Event(Event2.changeType(), delta)
        // The delta is cleared before dispatch, so a listener that changes this object starts a
        // new delta for the next apply() instead of adding to the one being sent.
        this.delta = null
        onChange.dispatch(event)
    }

    /**
     * Builds a detached duplicate through setContent, which also deep-copies the city and station
     * info.
     */
    fun copy(): LocationInfo {
        assertThread()
        val result = LocationInfo(ServerLocationInfo())
        result.setContent(this)
        return result
    }

    override fun doSeal() {
        // Sealing a district also seals its city, and resolves that city first if it was not yet
        // looked up.
        serverInfo.seal()
        if (serverInfo.isDistrict) {
            requestCityInfo().seal()
        }
    }

    fun findCountryCode(): String {
        val countryId = countryId
        var result = LocationConstants.geonameIdToCountryCode.get(countryId)
        // These four region ids force the fallback, so a location in them reports "us" whatever
        // its country. Countries missing from the map fall back to "us" as well.
        if (regionId == CRIMEA_ID || regionId == SEVASTOPOL_REGION_ID || regionId == LUHANSKA_OBLAST || regionId == DONETSKA_OBLAST) {
            result = null
        }
        return result
                ?: "us"
    }

    fun findLandscapeId(): String? {
        assertThread()
        var result = landscapeId
        // For a district the city's landscape replaces the district's own value, even when the
        // city has none. A null result then falls back to the server's choice.
        if (serverInfo.isDistrict) {
            result = requestCityInfo().landscapeId
        }
        return if (result != null) result else serverInfo.findLandscapeId()
    }

    fun formatSubtitle(): String? {
        assertThread()
        // Only districts get a subtitle, and it is the district's own (possibly custom) name.
        return if (!serverInfo.isDistrict) null else getName()
    }

    /**
     * Format main title for UI showing this location, for a district returns the city name.
     */
    fun formatTitle(): String {
        assertThread()
        var result = getName()
        if (serverInfo.isDistrict) {
            result = requestCityInfo().getName()
        }
        return result
    }

    /**
     * Formats title and subtitle in one string.
     */
    fun formatTitleWithSubtitle(): String {
        assertThread()
        val title = formatTitle()
        val subtitle = formatSubtitle()
        // Example: a district named "Downtown" in a city named "Springfield" gives "Springfield,
        // Downtown". A non-district gives its name alone.
        return if (subtitle == null) {
            title
        } else {
            title + ", " + subtitle
        }
    }

    fun getBlmPercent(): Float {
        // Returns a fixed fraction per country; every country not listed gets 0.01.
        when (countryId) {
            "2635167", // United Kingdom
            "3175395"// Italy
            -> return 0.1f
            "6252001",// USA
            "3017382" // France
            -> return 0.3f
            "3562981"
            -> return 0.8f
        }
        return 0.01f
    }

    val earthPosition: EarthPosition
        get() {
            assertThread()
            return serverInfo.earthPosition
        }

    val id: String
        get() {
            assertThread()
            return serverInfo.id
        }

    fun getName(): String {
        assertThread()
        // A custom name set by setName wins over the server name until resetName clears it.
        return _name ?: serverInfo.name
    }

    /**
     * Set custom name.
     */
    fun setName(value: String) {
        assertThread()
        if (_name == value) return
        _name = value
        // Setting the same name again is a no-op, so no delta is requested.
        requestDelta().all = true
    }

    val path: String
        get() {
            assertThread()
            return serverInfo.path
        }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" always maps to one fixed provider and cannot be stored. Any other request
        // id throws.
        when (requestId) {
            "current" -> return currentProviderId
            "forecast" -> return forecastProviderId
            "nowcasting" -> return "foreca-nowcasting"
        }
        throw IllegalStateException("Unexpected requestId=" + requestId)
    }

    val seasonMap: SeasonMap
        get() {
            assertThread()
            // Throws if the server description carries no season map.
            return checkNotNull(serverInfo.seasonMap)
        }

    val time: Long
        get() {
            assertThread()
            var timeZone = serverInfo.timeZone
            // A NaN time zone means the offset is unknown, and 0 is returned instead of a local
            // time.
            return if (java.lang.Float.isNaN(timeZone)) {
                0
            } else {
                TimeUtils.localNow(timeZone)
            }
        }

    val timeZone: Float
        get() {
            assertThread()
            return serverInfo.timeZone
        }

    fun hasName(): Boolean {
        assertThread()
        return _name != null
    }

    /**
     * Whether location is/was part of Soviet Union.
     */
    fun isCis(): Boolean {
        assertThread()
        val countryId = countryId
        // Ukraine is checked through isUkraine() so the id is kept in one place.
        if (countryId == "2017370"/* Russia*/ || isUkraine() || countryId == "630336"/* Belarus*/ || countryId == "1522867"/* Kazakhstan */) return true
        return false
    }

    /**
     * Whether the server info is present.
     */
    val isComplete: Boolean
        get() {
            assertThread()
            return this::serverInfo.isInitialized
        }

    /**
     * Considers location is in daylight if elevation above horizon is more than 10 degrees.
     *
     * @param time
     */
    fun isDaylight(time: Long): Boolean {
        assertThread()
        // The shared lazily created calculator is mutated by setTime, so each call resets its time
        // before reading the sun position.
        sunMoonStateComputer.setTime(time)
        val position = sunMoonStateComputer.getSunPosition(earthPosition)
        // The sun must be more than 10 degrees up. Between 0 and 10 degrees, neither isDaylight
        // nor isNightAtGmt is true.
        return position.elevation > 10
    }

    /**
     * Whether it is night at the location at the given GMT time.
     */
    fun isNightAtGmt(gmtTime: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(gmtTime)
        val position = sunMoonStateComputer.getSunPosition(earthPosition)
        // Night begins as soon as the sun is below the horizon, elevation under 0.
        return position.elevation < 0
    }

    fun isNotableDate(time: Long, holiday: Int): Boolean {
        assertThread()
        val day = TimeUtils.getDayOfMonth(time)
        val month = TimeUtils.getMonth(time)
        when (holiday) {
            EASTER -> {
                val dayIndex = TimeUtils.getDayIndex(time)
                val isWestern = !isOrthodoxCountry
                val year = TimeUtils.getYear(time)
                // Western or Orthodox Easter is chosen by country. Both sides are turned into day
                // indexes so the window can be tested with integer ranges.
                val easterDayIndex = TimeUtils.getDayIndex(EasterDateFinder.find(year, isWestern))
                // Covers five days: for an Easter day index of 100, indexes 97 to 101 match.
                return dayIndex <= easterDayIndex + 1 && dayIndex >= easterDayIndex - 3
            }
            // Each holiday is a month-and-day window on the value returned by TimeUtils.getMonth.
            // Unknown holiday codes fall through to false.
            HALLOWEEN -> return month == 9 && day >= 29 || month == 10 && day == 1
            FOOL_DAY ->
                return month == 3 && day == 1
            VALENTINE ->
                return month == 1 && day >= 12 && day <= 14
            INDEPENDENCE_DAY -> {
                val independenceDate = independenceDate
                if (TimeUtils.isUnset(independenceDate)) return false
                // The year of independenceDate is ignored; only its month and day must match the
                // given time.
                return month == TimeUtils.getMonth(independenceDate) && day == TimeUtils.getDayOfMonth(independenceDate)
            }
        }
        return false
    }

    fun isUkraine(): Boolean {
        assertThread()
        return countryId == "690791"
    }

    /**
     * United States of America.
     */
    fun isUsa(): Boolean {
        assertThread()
        return countryId == "6252001"
    }

    fun isWeekend(time: Long): Boolean {
        assertThread()
        val dayOfWeek = TimeUtils.getDayOfWeek(time)
        val countryId = countryId
        // Countries in the Friday-Saturday set get those two days, and all others get Saturday and
        // Sunday.
        if (FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)) {
            return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.FRIDAY
        }
        return dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY
    }

    /**
     * @return true if read out server description and anything else sufficient for launch application
     */
    fun readJson(je: JsonElement?): Boolean {
        assertThread()
        // serverInfo must exist before it can read the "server" node. If that node is missing or
        // fails to read, false is returned and no other field is touched.
        if (!this::serverInfo.isInitialized) {
            serverInfo = ServerLocationInfo()
        }
        var json = JsonHelpers.getObject(je, "server")
        if (json == null || !serverInfo.readJson(json)) return false
        // These go through the property setters, so they run the equality, "null"-string and delta
        // rules above.
        isAutoDetected = JsonHelpers.getBooleanOrDefault(je, "auto", false)
        _name = JsonHelpers.getString(je, "name")
        landscapeId = JsonHelpers.getString(je, "landscape")
        currentProviderId = JsonHelpers.getString(je, "currentProviderId")
        forecastProviderId = JsonHelpers.getString(je, "forecastProviderId")
        // Empty provider ids are stored as null, because setProviderId refuses empty strings.
        if (currentProviderId == "") currentProviderId = null
        if (forecastProviderId == "") forecastProviderId = null
        seasonId = JsonHelpers.getString(je, "seasonId")
        isDemo = JsonHelpers.getBooleanOrDefault(je, "demo", false)
        json = JsonHelpers.getObject(je, "station")
        if (BuildConfig.isDebug && json != null && json.isEmpty()) {
            Logger.info("readJson: empty station node for " + id)
        }
        stationInfo = StationInfo.fromJson(json)
        // A successful read always marks the whole location as changed, even if every value
        // matched.
        requestDelta().all = true
        return true
    }

    /**
     * Creates the delta lazily, keyed by the location id, and returns the same instance until
     * apply() clears it. Each setter adds its flags to it.
     */
    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var result = delta
        if (result == null) {
            result = LocationInfoDelta(id)
            delta = result
        }
        return result
    }

    /**
     * Reset custom name so real name is used.
     */
    fun resetName() {
        // Does not request a delta, so listeners learn of the reset only through some later
        // change.
        _name = null
    }

    fun resolveCityId(): String {
        assertThread()
        // A non-district has no cityId, so it is its own city.
        return serverInfo.cityId ?: id
    }

    /**
     * If location belongs to district return reference to corresponding city info. If not a district returns this.
     */
    fun resolveCityInfo(): LocationInfo {
        assertThread()
        // Returns the city only if requestCityInfo() or setContent() has already cached it;
        // otherwise this is returned.
        return cityInfo ?: this
    }

    /**
     * Copies values of other location info into this one.
     */
    fun setContent(ob: LocationInfo) {
        assertThread()
        // The server description is copied into the existing serverInfo, so serverInfo must
        // already be initialized.
        serverInfo.setContent(ob.serverInfo)
        _name = ob._name
        isAutoDetected = ob.isAutoDetected
        landscapeId = ob.landscapeId
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        seasonId = ob.seasonId
        isDemo = ob.isDemo
        // The source's city is resolved if needed and then copied, so the two objects never share
        // a city instance.
        cityInfo = if (ob.serverInfo.isDistrict) ob.requestCityInfo().copy() else null
        val source = ob.stationInfo
        stationInfo = source?.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // Empty strings are rejected here, while null clears the provider.
        if (providerId == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=" + requestId)
        val current = getProviderId(requestId)
        // Goes through getProviderId first, so an unknown request id throws there. Setting
        // "nowcasting" to its fixed value returns here without error.
        if (current == providerId) return
        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=" + providerId)
        }
        // Any real provider change marks the whole location as changed.
        requestDelta().all = true
    }

    /**
     * Produces the same data as writeJson, formatted by toJsonTextWithDefaults. Unlike the other
     * methods, it does not check the thread itself.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        val result = JsonObject(map)
        return JsonHelpers.toJsonTextWithDefaults(result)
    }

    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        var result = JsonHelpers.toJsonString(JsonObject(map))
        // Appends derived values that writeJson does not store, for diagnostics.
        result += "\nresolvedLandscapeId=" + findLandscapeId()
        result += "\nisDistrict()=" + serverInfo.isDistrict
        result += "\ncityId=" + LocationId.normalizeIdOrNull(serverInfo.cityId)
        return result
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        val submap = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putObject(map, "server", JsonObject(submap))
        serverInfo.writeJson(submap)
        // The flag is written only when true; readJson reads a missing "auto" as false.
        if (isAutoDetected) JsonHelpers.putString(map, "auto", "true")

        // Writing refuses the literal "null" landscape id that the setter also rejects.
        if (landscapeId == "null") throw IllegalStateException("myLandscapeId is null string")

        JsonHelpers.putString(map, "name", _name)
        JsonHelpers.putString(map, "landscape", landscapeId)
        JsonHelpers.putString(map, "currentProviderId", currentProviderId)
        JsonHelpers.putString(map, "forecastProviderId", forecastProviderId)
        JsonHelpers.putString(map, "seasonId", seasonId)
        // "demo" is written only when it differs from false.
        JsonHelpers.putBooleanIfDiffers(map, "demo", isDemo, false)
        val station = stationInfo
        if (station != null) {
            val stationMap = LinkedHashMap<String, JsonElement>()
            JsonHelpers.putObject(map, "station", JsonObject(stationMap))
            station.writeJson(stationMap)
        }
    }

    /**
     * Country id, the first segment of the location path.
     */
    val countryId: String get() = run {
        // The path is split on '/' or '\'. Example: "a/b/c" gives "a". A path with no separator
        // throws.
        assertThread()
        var scheme = Regex("[\\/]")
        val path = this.path
        val offsets = scheme.findAll(path, 0).toList()
        if (offsets.isEmpty()) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        path.substring(0, offsets[0].range.start)
    }

    /**
     * The second segment of the location path, null if the path has fewer than two separators.
     */
    private val regionId: String? get() = run {
        assertThread()
        val regex = Regex("[\\/]")
        val path = this.path
        val offsets = regex.findAll(path, 0).toList()
        val source = path
        // Takes the text between the first and second separators. Example: "a/b/c" gives "b", and
        // "a/b" gives null.
        if (offsets.isEmpty() || offsets.size < 2) null else source.substring(offsets.get(0).range.start + 1, offsets.get(1).range.start)
    }

    val trafficSide: Int get() = run {
        assertThread()
        // Returns 1 if the stripped country id is in the left-hand list, otherwise 2.
        val stripId = LocationId.stripGn(countryId)
        // 1: the country drives on the left, 2: on the right.
        if (listOf(*LEFT_HAND_TRAFFIC_COUNTRIES).contains(stripId)) 1 else 2
    }

    /**
     * Created on first use and then reused by isDaylight and isNightAtGmt.
     */
    private val sunMoonStateComputer: SunPositionCalculator by lazy{
        assertThread()
        val sunMoonStateComputer = SunPositionCalculator()
        sunMoonStateComputer
    }

    companion object {
        /**
         * Independence day
         */
        const val INDEPENDENCE_DAY = 5
        /**
         * Holiday codes passed to isNotableDate; other values are not notable.
         */
        const val EASTER = 4
        const val FOOL_DAY = 3
        const val VALENTINE = 2
        const val HALLOWEEN = 1
        /**
         * Region ids that findCountryCode compares with regionId.
         */
        const val LUHANSKA_OBLAST = "702657"
        const val DONETSKA_OBLAST = "709716"
        const val SEVASTOPOL_REGION_ID = "694422"
        const val CRIMEA_ID = "703883"

        /**
         * Countries that drive on the left, by geoname id.
         */
        private val LEFT_HAND_TRAFFIC_COUNTRIES = arrayOf("2635167", "2963597", "1861060", "2077456", "1269750", "2186224", "953987", "1605651", "1643084", "1733045")

        /**
         * Countries whose weekend is Friday and Saturday, by geoname id.
         */
        private val FRI_SAT_WEEKEND_COUNTRIES_SET = setOf("102358", "290557", "289688", "285570", "290291", "286963", "357994", "248816", "99237", "294640")

        /**
         * Starts without server info, which readJson then creates. The instance is returned
         * whether or not readJson succeeded.
         */
        fun parseJsonString(jsonText: String): LocationInfo {
            val json = JsonElements.toJsonObject(JsonHelpers.parseJson(jsonText))
            var result = LocationInfo(null)
            result.readJson(json)
            return result
        }
    }
}
