package app.wallpaper

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelpers
import yo.lib.mp.model.options.OptionsNode

/**
 * Options node "notification": the ongoing temperature notification and its parts, the rain and
 * temperature-leap notifications and the new-landscape notification.
 */
object NotificationOptions : OptionsNode("notification") {
    /**
     * One switch stored under its own key; a missing key reads back as its default.
     */
    class Switch(private val key: String, private val default: Boolean) {
        var isEnabled: Boolean by Delegates.observable(default) { property, old, new ->
            NotificationOptions.invalidateOnChange(property, old, new)
        }

        internal fun read(json: JsonObject?) {
            isEnabled = JsonHelpers.getBooleanOrDefault(json, key, default)
        }

        internal fun write(parent: MutableMap<String, JsonElement>) {
            JsonHelpers.putBoolean(parent, key, isEnabled)
        }
    }

    /** The ongoing temperature notification; [current] and [temperature] name the same switch. */
    @JvmField
    val option = Switch("enabled", true)
    @JvmField
    val current = option
    @JvmField
    val temperature = option

    /** The temperature in the status bar; [statusBarIcon] names the same switch. */
    @JvmField
    val statusBarTemperature = Switch("statusBarTemperature", true)
    @JvmField
    val statusBarIcon = statusBarTemperature

    /** The rain (umbrella) notification; [rainOption] names the same switch. */
    @JvmField
    val umbrella = Switch("umbrella", true)
    @JvmField
    val rainOption = umbrella

    @JvmField
    val temperatureLeap = Switch("temperatureLeap", true)

    private val forecast = Switch("forecast", true)
    private val lockScreen = Switch("lockScreen", true)
    private val landscape = Switch("landscape", true)
    private val blocked = Switch("blocked", false)

    private val switches = listOf(option, statusBarTemperature, umbrella, temperatureLeap, forecast, lockScreen, landscape, blocked)

    /** "default", "day" or "night", see ThemeColors. */
    @JvmField
    var theme = "default"

    @JvmStatic
    fun isEnabled(): Boolean = option.isEnabled

    @JvmStatic
    fun isOngoingEnabled(): Boolean = option.isEnabled

    @JvmStatic
    fun setOngoingEnabled(value: Boolean) {
        option.isEnabled = value
    }

    /** The ongoing notification can be shown on this device. */
    @JvmStatic
    fun isAvailable(): Boolean = true

    /** The ongoing notification service is wanted. */
    @JvmStatic
    fun isActive(): Boolean = isAvailable() && isEnabled()

    @JvmStatic
    fun isTemperatureVisible(): Boolean = statusBarTemperature.isEnabled

    @JvmStatic
    fun isForecastEnabled(): Boolean = forecast.isEnabled

    @JvmStatic
    fun isShowForecast(): Boolean = forecast.isEnabled

    @JvmStatic
    fun setShowForecast(value: Boolean) {
        forecast.isEnabled = value
    }

    @JvmStatic
    fun isShowOnLockScreen(): Boolean = lockScreen.isEnabled

    @JvmStatic
    fun setShowOnLockScreen(value: Boolean) {
        lockScreen.isEnabled = value
    }

    @JvmStatic
    fun isVisibleOnLockScreen(): Boolean = lockScreen.isEnabled

    @JvmStatic
    fun isLandscapeNotificationEnabled(): Boolean = landscape.isEnabled

    @JvmStatic
    fun setLandscapeNotificationEnabled(value: Boolean) {
        landscape.isEnabled = value
    }

    /** The system blocks the app's notifications, as last seen when one was posted. */
    @JvmStatic
    fun isBlocked(): Boolean = blocked.isEnabled

    @JvmStatic
    fun setBlocked(value: Boolean) {
        blocked.isEnabled = value
    }

    /** Notifications reach the user: the system does not block them. */
    @JvmStatic
    fun canNotify(): Boolean = !blocked.isEnabled

    override fun doReadJson(json: JsonObject?) {
        switches.forEach { it.read(json) }
        theme = JsonHelpers.getStringOrDefault(json, "theme", "default")
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        switches.forEach { it.write(parent) }
        JsonHelpers.putString(parent, "theme", theme)
    }
}
