package app.widgetconfig

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * One home-screen widget: what the options store (id, provider, location, settings) and, while its
 * controller runs, the location and moment model it shows.
 *
 * @param providerId index into WidgetProvider.providerNames
 * @param locationId a location id or "#home"
 */
class WidgetInfo(@JvmField val widgetId: Int, @JvmField val providerId: Int, @JvmField var locationId: String) {
    val id: Int
        get() = widgetId

    /** The widget's location was made the home location when the widget was configured. */
    private var enabledByDefault = false

    private val settings = WidgetOptions()

    private var location: Location? = null
    private var momentModel: MomentModel? = null

    /** True while a weather refresh asked for on the widget is running; the widget shows it dimmed. */
    private var refreshing = false

    fun setEnabledByDefault(value: Boolean) {
        enabledByDefault = value
    }

    fun getSettings(): WidgetOptions = settings

    /** Created on first use, with the widget's location selected. */
    fun getLocation(): Location {
        var result = location
        if (result == null) {
            result = Location("widget $widgetId")
            result.select(locationId)
            location = result
        }
        return result
    }

    fun getMomentModel(): MomentModel {
        var result = momentModel
        if (result == null) {
            result = MomentModel(getLocation(), "widget $widgetId")
            momentModel = result
        }
        return result
    }

    fun isRefreshing(): Boolean = refreshing

    fun setRefreshing(value: Boolean) {
        refreshing = value
    }

    /**
     * Disposes the moment model and the location; the next use creates them again.
     */
    fun disposeModel() {
        momentModel?.dispose()
        momentModel = null
        location?.dispose()
        location = null
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonHelpers.putInt(map, "id", widgetId)
        JsonHelpers.putInt(map, "providerId", providerId)
        JsonHelpers.putString(map, "locationId", locationId)
        JsonHelpers.putBoolean(map, "enabledByDefault", enabledByDefault)
        JsonHelpers.putInt(map, "textSizeMode", settings.textSizeMode)
        JsonHelpers.putBoolean(map, "timeEnabled", settings.timeEnabled)
        JsonHelpers.putBoolean(map, "dateEnabled", settings.dateEnabled)
        JsonHelpers.putBoolean(map, "extraEnabled", settings.extraEnabled)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): WidgetInfo {
            val info = WidgetInfo(
                JsonHelpers.getIntOrDefault(json, "id", -1),
                JsonHelpers.getIntOrDefault(json, "providerId", -1),
                JsonHelpers.getString(json, "locationId") ?: "#home"
            )
            info.enabledByDefault = JsonHelpers.getBooleanOrDefault(json, "enabledByDefault", false)
            info.settings.textSizeMode = JsonHelpers.getIntOrDefault(json, "textSizeMode", 0)
            info.settings.timeEnabled = JsonHelpers.getBooleanOrDefault(json, "timeEnabled", false)
            info.settings.dateEnabled = JsonHelpers.getBooleanOrDefault(json, "dateEnabled", false)
            info.settings.extraEnabled = JsonHelpers.getBooleanOrDefault(json, "extraEnabled", false)
            return info
        }
    }
}
