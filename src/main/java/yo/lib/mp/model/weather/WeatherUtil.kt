/*
 * Turns parts of a MomentWeather into short, localized display strings: description, dew point,
 * feels-like temperature, humidity, pressure, temperature, visibility, wind speed and direction,
 * and update time. Most formatters first check the part's error, the moment's have flag and often
 * isExpired, and fall back to "?" or an empty string. Numbers go through UnitManager, so output
 * follows the unit system selected at call time. NaN values that slip past the error checks are
 * reported to CrashReporter with the weather attached. Wind direction and update age are shared
 * helpers that several formatters call.
 */
package yo.lib.mp.model.weather

import kotlin.math.abs
import app.debug2.Localizer
import app.core.CrashReporter
import app.core.Logger
import math.FloatMath
import app.time.DateFormat2
import app.core.TimeUtils
import units.UnitManager
import units.UnitLabels
import yo.lib.mp.model.weather.part.DewPoint
import yo.lib.mp.model.yodata.YoNumber

object WeatherUtil {
    const val TEMPERATURE_UNKNOWN = "?"
    /**
     * One compass point out of sixteen, 360 / 16; formatWindDirection steps through the circle in
     * these increments.
     */
    private const val WIND_SECTOR_DEGREES = 22.5F

    @JvmStatic
    fun compareIntensity(i1: String?, i2: String?) = getIntensityInt(i1) - getIntensityInt(i2)

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        var result: String
        val description = weather.sky.description
        // A missing moment or an errored description gives the translated label followed by " ?".
        if (description.error != null || !weather.have) result = Localizer.translate("Description") + " ?" else {
            // If the description has no error and the moment has data, a null value is treated as
            // a broken state and throws rather than showing a blank.
            val value = description.value ?: throw IllegalStateException("param.value is null")
            if (description.noTranslate) {
                result = value
            } else {
                val translation = Localizer.getTranslation(value)
                // Falls back to the raw value when Localizer has no translation for it.
                result = translation ?: value
            }
        }
        return result
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val part: DewPoint = weather.dewPoint
        val text = Localizer.translate("Dew point")
        // Unlike formatFeelsLike, an expired moment also shows "?"; the unit label is dropped and
        // a bare degree sign is appended.
        return if (part.error != null || !weather.have || weather.isExpired) "$text ?" else text + " " + UnitManager.format("temperature", part.value, false) + "°"
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        val builder = StringBuilder()
        builder.append(Localizer.translate("Feels like")).append(" ")
        val part = weather.feelsLikeTemperature
        // A NaN value is shown as "?" here without being reported, unlike humidity and pressure.
        if (part.error != null || !weather.have || part.value.isNaN()) {
            builder.append("?")
        } else {
            builder.append(UnitManager.format("temperature", part.value, false)).append("°")
        }
        return builder.toString()
    }

    /**
     * Format forecast provider credits
     * @param providerId "yrno", "nws", "owm", "foreca"
     * @return translated formatted credits, or an empty string for other providers
     */
    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        var result = ""
        if ("yrno" == providerId) result = Localizer.format("Forecast from {0}", "MET Norway")
        if ("nws" == providerId) result = Localizer.format("Forecast from {0}", "NWS")
        if ("owm" == providerId) result = Localizer.format("Forecast from {0}", "OWM")
        if ("foreca" == providerId) result = Localizer.format("Forecast from {0}", "Foreca")
        return result
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val builder = StringBuilder()
        builder.append(Localizer.translate("Humidity")).append(" ")
        val part = weather.humidity
        if (part.error != null || !weather.have) {
            builder.append("?")
        } else {
            if (part.value.isNaN()) {
                val crashReporter = CrashReporter
                crashReporter.setStringKey("weather", weather.toString())
                crashReporter.recordException(IllegalStateException("Humidity is null"))
                builder.append("?")
            } else {
                // The value is a fraction, so 0.634 becomes 63.4 and is rounded by FloatMath.round
                // to "63%".
                builder.append(FloatMath.round(part.value * 100)).append("%")
            }
        }
        return builder.toString()
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val part = weather.pressure
        // Only the station value is checked for NaN, and that check comes before the sea-level
        // switch, so a NaN station value returns "?" even when sea level is selected.
        var m = part.value
        if (m.isNaN()) {
            val crashReporter = CrashReporter
            crashReporter.setStringKey("weather", weather.toString())
            crashReporter.setStringKey("wind", part.toString())
            crashReporter.recordException(IllegalStateException("pressure.value is NaN, but no error"))
            return "?"
        }
        // When the unit system asks for sea-level pressure, valueSea is used instead; a NaN sea
        // value returns "?" without a report.
        if (UnitManager.getUnitSystem().pressureLevel == "sea") {
            m = part.valueSea
            if (m.isNaN()) {
                return "?"
            }
        }
        return UnitManager.format("pressure", m, true)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val part = weather.wind
        // Same gating as formatWindDirection, but variable wind yields an empty string instead of
        // the word "Variable".
        if (!weather.have || weather.isExpired || part.error != null) return ""
        val direction = part.direction
        if (direction.variable) return ""
        // With addSuffix true and addSubSector false, the result is one of eight one- or
        // two-letter compass labels.
        return formatWindDirection(direction.value, true, false)
    }

    /**
     * Format temperature of the weather moment.
     *
     * @param forceDegree when true the degree sign is kept even if the unit settings omit it
     */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, localizeUnit: Boolean, forceDegree: Boolean = false) = formatTemperature(weather, weather.temperature, localizeUnit, forceDegree)

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, preferNowcast: Boolean): String {
        val s = formatUpdateTimeTitle(weather, preferNowcast)
        val updateTime = weather.updateTime.value
        val s2 = formatUpdateTimeWhen(updateTime)
        // The colon is added only in the "just now" case, producing "<title>: <Just now>"; any
        // other age is joined with a plain space.
        return if (isUpdatedJustNow(updateTime)) "$s: $s2" else "$s $s2"
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, preferNowcast: Boolean): String {
        val source = weather.source
        var result: String
        // Observations are titled "Observed" only when a station id is present and the data is not
        // substituted; otherwise they count as "Updated".
        if (source == "current") {
            result = Localizer.translate("Observed")
            if (weather.stationId == null) result = Localizer.translate("Updated")
            if (weather.isSubstituted) result = Localizer.translate("Updated")
        } else if (source == "nowcasting" && preferNowcast) {
            result = Localizer.translate("Updated")
        } else if (source == "forecast") {
            result = Localizer.translate("Forecast issued")
        } else {
            result = Localizer.translate("Updated")
        }
        return result
    }

    @JvmStatic
    fun formatUpdateTimeWhen(updateTime: Long): String {
        val ageSeconds = getWeatherAgeSec(updateTime)
        var result: String
        // An unset time gives "?". The -1 check matches the sentinel from the MomentWeather
        // overload, which is not the overload called here.
        if (TimeUtils.isUnset(updateTime) || ageSeconds == -1L) result = TEMPERATURE_UNKNOWN else {
            result = DateFormat2.formatAge(ageSeconds)
            // An age of 60 seconds or less overrides the formatted age with "Just now".
            if (isUpdatedJustNow(updateTime)) result = Localizer.translate("Just now")
        }
        return result
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val raw = weather.visibility.raw
        val text = Localizer.translate("Visibility")
        return if (raw.error != null || !weather.have) "$text ?" else {
            val builder = StringBuilder()
            builder.append(text).append(" ")
            if (raw.isUnlimited()) {
                builder.append(Localizer.translate("Unlimited"))
                builder.toString()
            } else {
                val distance = raw.getDistance()
                var unitId = UnitManager.getUnitSystem().getUnit("distance")
                // Short distances switch to a finer unit in the same system, mile to foot and km
                // to m, so a value under 2000 is not shown as a small fraction. Other unit ids are
                // left unchanged.
                if (distance < 2000) {
                    if (unitId == "mile") unitId = "foot" else if (unitId == "km") unitId = "m"
                }
                builder.append(UnitManager.formatInUnit("distance", distance, true, unitId))
                builder.toString()
            }
        }
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val part = weather.wind
        if (!weather.have|| weather.isExpired || part.error != null) return ""
        val direction = part.direction
        // Unlike the shorter variant, variable wind is labelled with the translated word
        // "Variable".
        if (direction.variable) return Localizer.translate("Variable")
        return formatWindDirection(direction.value, true, false)
    }

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        var dsWind = "?"
        val wind = weather.wind
        val rawSpeed = wind.speed.value
        // A missing, expired or errored wind leaves the default "?".
        if (weather.have && !weather.isExpired && wind.error == null) {
            if (wind.speed.error != null) return dsWind
            if (wind.speed.value.isNaN()) {
                val crashReporter = CrashReporter
                crashReporter.setStringKey("weather", weather.toString())
                crashReporter.setStringKey("wind", wind.toString())
                crashReporter.recordException(IllegalStateException("wind.speed.value is NaN, but no error"))

                return dsWind
            }
            if (wind.speed.calm) dsWind = Localizer.translate("Calm") else {
                dsWind = UnitManager.format("wind_speed", abs(rawSpeed), false)
                val gustsSpeed = wind.gustsSpeed.value
                if (!gustsSpeed.isNaN()) {
                    // Gusts are added only when they differ from the speed by more than 0.01 and
                    // also format to different text. For example, a speed of 5 and gusts of 8 give
                    // "5-8" followed by the unit label, while 5 and 5.004 give just "5".
                    if (Math.abs(Math.abs(rawSpeed) - Math.abs(gustsSpeed)) > 0.01) {
                        val gustsSpeed2 = UnitManager.format("wind_speed", abs(gustsSpeed), false)
                        if (gustsSpeed2 != dsWind) dsWind += "-" + gustsSpeed2
                    }
                }
                // The unit label comes from the active unit system; checkNotNull throws if it
                // defines no wind_speed unit.
                val w2 = checkNotNull(UnitManager.getUnitSystem().getUnit("wind_speed"))
                var tx2 = UnitLabels.getLabel(w2)
                dsWind = dsWind + " " + tx2
            }
        }
        return dsWind
    }

    private fun getIntensityInt(i: String?): Int {
        when (i) {
            "light" -> return 1
            "regular" -> return 2
            "heavy" -> return 3
        }
        return 0
    }

    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val updateTime = weather.updateTime.value
        // A zero update time means "never updated" and returns -1. The Long overload never
        // produces -1, because it clamps ages to 0.
        if (updateTime == 0L) return -1L
        return getWeatherAgeSec(updateTime)
    }

    @JvmStatic
    fun isUpdatedJustNow(updateTime: Long) = getWeatherAgeSec(updateTime) <= 60

    @JvmStatic
    fun mapRainRateToIntensity(rate: Float?): String? {
        // A null rate throws. NaN and zero both map to null, meaning no intensity.
        var rate = checkNotNull(rate)
        if (rate.isNaN()) {
            return null
        }
        // Negative rates are logged and clamped to 0, so they also return null.
        if (rate < 0) {
            Logger.severe("rate < 0")
            rate = 0F
        }
        if (rate == 0F) {
            return null
        }
        // The bounds are inclusive: 1.0 is light, 4.0 is regular and 4.1 is heavy.
        return if (rate <= 1F) {
            "light"
        } else if (rate <= 4F) {
            "regular"
        } else "heavy"
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, tem: YoNumber, localizeUnit: Boolean, forceDegree: Boolean): String {
        // The caller passes which YoNumber to show. Missing, expired or errored data gives
        // TEMPERATURE_UNKNOWN.
        return if (!weather.have || weather.isExpired || tem.error != null) TEMPERATURE_UNKNOWN else formatTemperature(tem.value, localizeUnit, forceDegree)
    }

    /**
     * @return current weather age in seconds (rounded to floor)
     */
    @JvmStatic
    fun getWeatherAgeSec(updateTime: Long): Long {
        // The difference is in milliseconds and is floored to whole seconds, so 90,500 ms gives
        // 90. Clock skew that puts updateTime in the future yields 0, not a negative age.
        val age = Math.floor(((TimeUtils.nowGmt() - updateTime) / 1000F).toDouble()).toLong()
        return if (age < 0) 0 else age
    }

    /**
     * Format temperature value
     *
     * @param t temperature value
     */
    @JvmStatic
    fun formatTemperature(t: Float, withUnit: Boolean, forceDegree: Boolean): String {
        // A bare degree sign is used when forced or when the unit system is not metric. With
        // withUnit true, the unit label replaces it, and forceDegree no longer matters. A metric
        // system with both flags false gives, for example, "21" with no sign.
        var w = if (forceDegree || !UnitManager.getUnitSystem().isMetric) "°" else ""
        if (withUnit) {
            val s = checkNotNull(UnitManager.getUnitSystem().getUnit("temperature"))
            w = UnitLabels.getLabel(s)
        }
        return UnitManager.format("temperature", t, false) + w
    }

    @JvmStatic
    fun formatWindDirection(direction: Float, addSuffix: Boolean, addSubSector: Boolean): String {
        // NaN gives an empty string; any other value, including one outside 0–360, falls into the
        // sector checks below.
        if (direction.isNaN()) {
            return ""
        }
        val language = Localizer.getLanguageCode(checkNotNull(Localizer.getCurrentLocale()))
        var north = Localizer.translate("North")
        // In suffix mode, each cardinal word is cut to its first character. A few languages get
        // fixed labels instead because their first letter does not work as a compass abbreviation.
        if (addSuffix) {
            north = north.substring(0, 1)
            if (language == "pl") {
                north = "N"
            } else if (language == "uk") {
                north = "Пн"
            }
        }
        var south = Localizer.translate("South")
        if (addSuffix) {
            south = south.substring(0, 1)
            if (language == "pl") {
                south = "S"
            } else if (language == "uk") {
                south = "Пд"
            }
        }
        var west = Localizer.translate("West")
        if (addSuffix) {
            west = west.substring(0, 1)
            if (language == "pl") {
                west = "W"
            } else if (language == "hu") {
                west = "NY"
            }
        }
        var east = Localizer.translate("East")
        // For "pl" the override is applied before the cut, so the first character of that override
        // is what remains.
        if (addSuffix) {
            if (language == "pl") {
                east = "E"
            }
            east = east.substring(0, 1)
        }
        val halfSector = WIND_SECTOR_DEGREES / 2
        // North covers ±11.25° around 0. Anything above 348.75 or below 11.25, including negative
        // values, returns here.
        if (direction < halfSector || direction > 360 - halfSector) {
            return north
        }
        // edge starts at 33.75° and each step adds 22.5°. Steps guarded by addSubSector are the
        // sixteen-point in-between names. Without subsectors, the following unguarded check
        // absorbs their range: for example, 30° is N-N-E with subsectors but N-E without.
        var edge = halfSector + WIND_SECTOR_DEGREES
        // Suffix mode joins the parts directly, as in "NE"; otherwise they are hyphenated, as in
        // "North-East".
        val sep = if (addSuffix) "" else "-"
        if (addSubSector && direction < edge) {
            return north + sep + north + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return north + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return east + sep + north + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return east
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return east + sep + south + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return south + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return south + sep + south + sep + east
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return south
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return south + sep + south + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return south + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return west + sep + south + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return west
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return west + sep + north + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        if (direction < edge) {
            return north + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        if (addSubSector && direction < edge) {
            return north + sep + north + sep + west
        }
        edge += WIND_SECTOR_DEGREES
        // This last step covers up to 371.25°, but anything above 348.75 has already returned
        // north at the first check.
        if (direction < edge) {
            return north
        }
        Logger.severe("WindArrow, text not found for direction")
        return ""
    }
}
