/*
 * Holds one weather observation as a set of mutable parts and tracks whether its derived parts are
 * current. Feels-like temperature and dew point are built over the temperature, humidity and wind
 * objects, and visibility is linked to sky. Any change marks the object invalid through
 * invalidate, and apply then runs validate on those derived parts and dispatches a CHANGE on
 * onChange. readJson and setContent fill the parts from JSON or from another instance, writeJson
 * emits them, clone makes a copy that shares most part objects, and clear empties everything.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.RsError
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelpers

import app.core.Logger

import app.util.StringUtils

import math.FloatMath

import json.asJsonObjectOrNull

import yo.lib.mp.model.weather.part.DewPoint
import yo.lib.mp.model.weather.part.FeelsLikeTemperature
import yo.lib.mp.model.weather.part.Pressure
import yo.lib.mp.model.weather.part.SmartVisibility
import yo.lib.mp.model.weather.part.Water
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.weather.part.WeatherSky
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.yodata.YoDate
import yo.lib.mp.model.yodata.YoInt
import yo.lib.mp.model.yodata.YoNumber
import yo.lib.mp.model.yodata.YoValue

/**
 * Represents weather got from weather provider.
 */
class MomentWeather {
    @JvmField var link: WeatherLink? = null
    @JvmField var temperature: YoNumber = YoNumber()
    @JvmField var sky: WeatherSky = WeatherSky()
    @JvmField var wind: Wind = Wind()
    @JvmField var onChange = Signal<Event2>()
    @JvmField var water: Water = Water()
    @JvmField var humidity: YoNumber = YoNumber()
    /**
     * Built over the temperature, humidity and wind instances declared above, so it must stay
     * after them; assigning new objects to those fields later leaves it pointing at the old ones.
     */
    @JvmField var feelsLikeTemperature: FeelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)
    var dewPoint: DewPoint = DewPoint(temperature, humidity)
    @JvmField var pressure: Pressure = Pressure()
    @JvmField var visibility: SmartVisibility = SmartVisibility()
    private var isLimited = false
    @JvmField var ultraVioletIndex: YoInt = YoInt()

    /**
     * Every assignment, even of the same value, marks the weather invalid, so the next apply
     * dispatches a change.
     */
    var source: String? = null
        set(value) {
            field = value
            invalidate()
        }
    @JvmField var updateTime: YoDate = YoDate()
    private var error: RsError? = null
    var stationId: String? = null

    /**
     * Weather provider id
     */
    @JvmField var providerId: String? = null
    @JvmField var have: Boolean = false
    @JvmField var originalWeather: MomentWeatherOriginal = MomentWeatherOriginal()

    /**
     * Like source, every assignment invalidates.
     */
    var isExpired: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Starts true, so apply on a freshly built instance does nothing until something calls
     * invalidate.
     */
    private var myIsValid = true

    init {
        visibility.sky = sky
    }

    private fun validate() {
        myIsValid = true
        feelsLikeTemperature.validate()
        visibility.validate()
        dewPoint.validate()
    }

    /**
     * Validate all
     */
    fun apply() {
        // Repeated apply calls after one change dispatch only once; validate resets the flag
        // before the event fires, so listeners see a valid object.
        if (myIsValid) return
        this.validate()
        onChange.dispatch(Event2(Event2.CHANGE))
    }

    fun clear() {
        // Invalidating first makes the next apply report the cleared state.
        invalidate()
        temperature.clear()
        feelsLikeTemperature.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        // Only the raw reading is cleared; visibility.validate runs again at the next apply.
        visibility.raw.clear()
        ultraVioletIndex.clear()
        source = null
        updateTime.clear()
        have = false
        originalWeather.clear()
    }

    /**
     * Every part except originalWeather is the same object as in this instance, so mutating a part
     * of the copy also changes this one.
     */
    fun clone(): Any {
        val c = MomentWeather()
        c.temperature = this.temperature
        c.feelsLikeTemperature = this.feelsLikeTemperature
        c.sky = this.sky
        c.wind = this.wind
        c.water = this.water
        c.humidity = this.humidity
        c.pressure = this.pressure
        c.dewPoint = this.dewPoint
        c.visibility = this.visibility
        c.ultraVioletIndex = this.ultraVioletIndex
        c.source = this.source
        c.updateTime = this.updateTime
        c.error = this.error
        c.providerId = this.providerId
        c.stationId = this.stationId
        c.link = this.link
        c.have = this.have
        c.isExpired = this.isExpired
        c.isLimited = this.isLimited
        // Copied last because the source and isExpired setters above set the copy's flag to false;
        // without this, cloning a valid weather would yield an invalid copy that dispatches again
        // on its first apply.
        c.myIsValid = this.myIsValid
        c.originalWeather = this.originalWeather.clone() as MomentWeatherOriginal
        return c
    }

    fun getError(): RsError? {
        return error
    }

    fun setError(error: RsError) {
        this.error = RsError(error)
        invalidate()
    }

    /**
     * Weather is substituted when the original weather has a source.
     */
    val isSubstituted: Boolean
        get() = originalWeather.source != null

    fun invalidate() {
        myIsValid = false
    }

    fun readJson(json: JsonObject?) {
        // Invalidated up front so both the null branch and the field-by-field read are reported by
        // the next apply.
        invalidate()
        if (json == null) {
            // A null JSON means no weather: everything is cleared and have becomes false.
            clear()
            return
        }
        this.temperature.reflectJson(JsonHelpers.getObject(json, "temperature"))
        feelsLikeTemperature.customValue.reflectJson(JsonHelpers.getObject(json, "feelsLike"))
        sky.reflectJson(JsonHelpers.getObject(json, "sky"))
        wind.reflectJson(JsonHelpers.getObject(json, "wind"))
        water.reflectJson(JsonHelpers.getObject(json, "water"))
        humidity.reflectJson(JsonHelpers.getObject(json, "humidity"))
        pressure.reflectJson(JsonHelpers.getObject(json, "pressure"))
        visibility.raw.reflectJson(JsonHelpers.getObject(json, "visibility"))
        ultraVioletIndex.reflectJson(JsonHelpers.getObject(json, "ultraVioletIndex"))
        updateTime.reflectJson(JsonHelpers.getObject(json, "updateTime"))
        providerId = JsonHelpers.getString(JsonHelpers.getObject(json, "provider"), "id")
        stationId = JsonHelpers.getString(JsonHelpers.getObject(json, "station"), "id")
        // have is true for any non-empty object, for example one carrying only updateTime.
        have = JsonHelpers.isNonEmptyObject(json)
        val hasError = json["error"]?.asJsonObjectOrNull() != null
        // Reset before the check, so a JSON without an error object drops any previous error.
        error = null
        if (hasError) {
            // An error-only payload such as {"error": {"id": "x"}} has one key, so have becomes
            // false; any other key alongside the error keeps have true.
            have = json.size > 1
            val errorJson = JsonHelpers.getObject(json, "error")
            val id = JsonHelpers.getString(errorJson, "id")
            // An error object without an id throws, after all the other fields have already been
            // read.
            if (id == null) throw NullPointerException("id is null")
            val message = JsonHelpers.getString(errorJson, "message")
            error = RsError(id, message)
        }
    }

    fun setContent(w: MomentWeather) {
        invalidate()
        temperature.setNumber(w.temperature)
        feelsLikeTemperature.setContent(w.feelsLikeTemperature)
        sky.setContent(w.sky)
        wind.setContent(w.wind)
        water.setContent(w.water)
        humidity.setNumber(w.humidity)
        pressure.setContent(w.pressure)
        // Visibility is cleared and revalidated right away here, while the other derived parts
        // wait for apply; providerId and link are not copied.
        visibility.clear()
        visibility.raw.set(w.visibility.raw)
        visibility.validate()
        ultraVioletIndex.setNumber(w.ultraVioletIndex)
        source = w.source
        stationId = w.stationId
        updateTime.setDate(w.updateTime)
        have = w.have
        // A null error on the source also clears this instance's error.
        error = w.error?.let { RsError(it) }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (!have) {
            builder.append("no weather")
            builder.append("\n")
        }
        if (temperature.isProvided) {
            // A NaN temperature is logged as severe but is still printed.
            if (temperature.value.isNaN()) {
                Logger.severe("nan")
            }
            builder.append("temperature: " + FloatMath.roundToInt(temperature.value))
            builder.append("\n")
        }
        if (feelsLikeTemperature.isProvided) {
            builder.append("feels like: " + FloatMath.roundToInt(feelsLikeTemperature.value))
            builder.append("\n")
        }
        if (this.sky.isProvided) {
            builder.append("sky:\n" + StringUtils.indent(this.sky.toString()))
            builder.append("\n")
        }
        if (this.wind.isProvided) {
            builder.append("wind:\n" + StringUtils.indent(this.wind.toString()))
            builder.append("\n")
        }
        if (this.water.isProvided) {
            builder.append("water: " + this.water)
            builder.append("\n")
        }
        if (this.humidity.isProvided) {
            builder.append("humidity: " + this.humidity)
            builder.append("\n")
        }
        if (this.pressure.isProvided) {
            builder.append("pressure: " + this.pressure)
            builder.append("\n")
        }
        if (this.dewPoint.isProvided) {
            builder.append("dew point: " + this.dewPoint)
            builder.append("\n")
        }
        if (this.visibility.raw.isProvided) {
            builder.append("visibility: " + this.visibility.raw)
            builder.append("\n")
        }
        if (this.ultraVioletIndex.isProvided) {
            builder.append("uv:" + this.ultraVioletIndex)
            builder.append("\n")
        }
        if (error != null) {
            builder.append("error: " + error)
            builder.append("\n")
        }
        if (source != null) {
            builder.append("source: " + source)
            builder.append("\n")
        }
        if (updateTime.isProvided) {
            builder.append("update time:" + updateTime)
            builder.append("\n")
        }
        builder.append("\n")
        return builder.toString()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // The link entry is written only when a link is set.
        link?.let { v ->map.put("link", v.toJsonObject()) }
        JsonHelpers.putObject(map, "sky", this.sky.toJsonObject());
        JsonHelpers.putObject(map, "temperature", this.temperature.toJsonObject());
        JsonHelpers.putObject(map, "wind", this.wind.toJsonObject());
        JsonHelpers.putObject(map, "water", this.water.toJsonObject());
        JsonHelpers.putObject(map, "humidity", this.humidity.toJsonObject());
        JsonHelpers.putObject(map, "pressure", this.pressure.toJsonObject());
        JsonHelpers.putObject(map, "visibility", this.visibility.raw.toJsonObject());
        JsonHelpers.putObject(map, "ultraVioletIndex", this.ultraVioletIndex.toJsonObject())
        JsonHelpers.putObject(map, "updateTime", updateTime.toJsonObject())
        // readJson takes the provider and station ids from the id key of these two objects.
        JsonHelpers.putObject(map, "provider", YoValue(providerId, "id").toJsonObject())
        JsonHelpers.putObject(map, "station", YoValue(stationId, "id").toJsonObject())
    }

    fun dispose() {
    }
}
