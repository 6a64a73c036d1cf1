package yo.lib.mp.model.weather

import app.core.TimeUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers

/**
 * The weather the user reported: one of the ID_WEATHER_* ids of UserWeatherKt, when it was
 * observed, and how long it holds. Changes are sent on [onChange]; a change waits to be saved until
 * the weather cache writes it.
 */
class UserWeather {
    @JvmField
    val onChange = Signal<UserWeather?>()

    var weatherId: String? = null
        private set
    var gmtObserved = 0L
        private set
    var expirationAgeMs = UserWeatherKt.EXPIRATION_AGE_DEFAULT
        private set

    private var savePending = false
    private var isDirty = false

    val isExpired: Boolean
        get() = weatherId == null || TimeUtils.nowGmt() - gmtObserved > expirationAgeMs

    fun isSavePending(): Boolean = savePending

    fun setSavePending(value: Boolean) {
        savePending = value
    }

    fun clear() {
        if (weatherId == null) return
        weatherId = null
        gmtObserved = 0L
        expirationAgeMs = UserWeatherKt.EXPIRATION_AGE_DEFAULT
        changed()
    }

    fun setContent(ob: UserWeather) {
        weatherId = ob.weatherId
        gmtObserved = ob.gmtObserved
        expirationAgeMs = ob.expirationAgeMs
    }

    /**
     * How long the weather selected next holds; [apply] commits it.
     */
    fun setExpirationAgeMs(value: Long) {
        if (expirationAgeMs == value) return
        expirationAgeMs = value
        isDirty = true
    }

    /**
     * The user observes the weather [id] now; [apply] commits it.
     */
    fun selectWeatherId(id: String) {
        weatherId = id
        gmtObserved = TimeUtils.nowGmt()
        isDirty = true
    }

    /**
     * Sends the changes made by [setExpirationAgeMs] and [selectWeatherId].
     */
    fun apply() {
        if (!isDirty) return
        isDirty = false
        changed()
    }

    private fun changed() {
        savePending = true
        onChange.dispatch(this)
    }

    fun readJson(json: JsonObject?) {
        val weather = JsonHelpers.getObject(json, UserWeatherKt.KEY_WEATHER)
        weatherId = JsonHelpers.getString(weather, UserWeatherKt.KEY_WEATHER_ID)
        gmtObserved = JsonHelpers.getLongOrDefault(weather, UserWeatherKt.KEY_GMT_OBSERVED, 0L)
        expirationAgeMs = JsonHelpers.getLongOrDefault(weather, UserWeatherKt.KEY_EXPIRATION_AGE_MS, UserWeatherKt.EXPIRATION_AGE_DEFAULT)
    }

    fun toJson(): JsonObject {
        val weather = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putString(weather, UserWeatherKt.KEY_WEATHER_ID, weatherId)
        JsonHelpers.putLong(weather, UserWeatherKt.KEY_GMT_OBSERVED, gmtObserved)
        JsonHelpers.putLong(weather, UserWeatherKt.KEY_EXPIRATION_AGE_MS, expirationAgeMs)
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelpers.putObject(map, UserWeatherKt.KEY_WEATHER, JsonObject(weather))
        return JsonObject(map)
    }

    companion object {
        /**
         * The text shown for an ID_WEATHER_* id; throws for an unknown id.
         */
        @JvmStatic
        fun getDescriptionForId(id: String): String = checkNotNull(UserWeatherKt.idToDescription[id]) { "Unknown user weather id=$id" }
    }
}
