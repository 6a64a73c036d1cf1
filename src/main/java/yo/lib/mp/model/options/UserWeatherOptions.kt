/*
 * Stores weather-reporting options: how long weather is kept, a report count, and a report button
 * flag that remembers whether it was ever read or set. While that flag is unset, each visibility
 * query supplies its own fallback.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.YoModel

object UserWeatherOptions: OptionsNode("userWeather") {
    /**
     * 15 × 60000 ms = 900000 ms, fifteen minutes.
     */
    private const val KEEP_WEATHER_MS = 15 * 60000L

    override fun doReadJson(json: JsonObject?) {
        isReportButtonVisibleValue = JsonHelpers.getBooleanOrDefault(json, "showReportButton", false)
        // Marks the flag set only when the key is present, so an absent key keeps the query
        // fallbacks in effect.
        isReportButtonVisibleSet = json != null && json.containsKey("showReportButton")
        keepWeatherMs = JsonHelpers.getLongOrDefault(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonHelpers.getLongOrDefault(json, "reportCount", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Skipped while unset, so a round trip does not turn the fallback into a stored value.
        if (isReportButtonVisibleSet) JsonHelpers.putBoolean(parent, "showReportButton", isReportButtonVisibleValue)
        JsonHelpers.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonHelpers.putLong(parent, "reportCount", reportCount)
    }

    var keepWeatherMs by Delegates.observable(KEEP_WEATHER_MS) { property, old, new ->
        invalidateOnChange(property, old, new)
    }

    var reportCount by Delegates.observable(0L) { property, old, new ->
        invalidateOnChange(property, old, new)
    }

    var isReportButtonVisible: Boolean
        get() = isReportButtonVisibleValue
        set(value) {
            // Assigning the current value returns early and leaves the flag unset.
            if (isReportButtonVisible == value) return
            isReportButtonVisibleSet = true
            isReportButtonVisibleValue = value
            invalidate()
        }

    fun isReportButtonVisibleForButton(): Boolean {
        if (isReportButtonVisibleSet) return isReportButtonVisible
        val licenseManager = YoModel.licenseManager
        // Without an explicit value the button appears once there have been at least 20 activity
        // sessions on a free license; 19 sessions gives false.
        return GeneralSettings.getActivitySessionCount() >= 20L && licenseManager.isFree()
    }

    fun isReportButtonVisibleForUi() = if (isReportButtonVisibleSet) isReportButtonVisible
    else true

    // Whether the value was read from JSON or set explicitly
    private var isReportButtonVisibleSet = false
    private var isReportButtonVisibleValue = false
}
