package stations

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import app.debug2.Localizer
import app.prompt.SystemContext
import app.stations.WeatherSettings
import app.ui.weather.StationTitleFormatter
import common.DialogRequest
import common.IntentData
import common.Options2
import rs.lib.mp.event.Signal
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather settings screen: the app's current-weather and forecast providers, the selected
 * location's own weather settings, the inspector lines the weather shows and the report button.
 * A row's click asks for its settings screen ([activityEvent]: 1 current weather, 2 forecast,
 * 3 the location's settings); [selectItem] refreshes the rows when that screen returns, and asks
 * ([resetRequestCallback]) whether a provider the location keeps for itself gives way to the
 * app's new one.
 */
class WeatherSettingsViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val currentProviderEvent = Signal<PropertyItem>()
    @JvmField
    val forecastProviderEvent = Signal<PropertyItem>()
    @JvmField
    val locationProviderEvent = Signal<PropertyItem>()
    @JvmField
    val showRainEvent = Signal<Options2>()
    @JvmField
    val showUvEvent = Signal<Options2>()
    @JvmField
    val showWaterEvent = Signal<Options2>()
    @JvmField
    val activityEvent = Signal<IntentData>()
    @JvmField
    val reportEvent = Signal<Options2>()
    @JvmField
    var removeRequestCallback: ((DialogRequest) -> Unit)? = null
    @JvmField
    var resetRequestCallback: ((DialogRequest) -> Unit)? = null

    private val locationSettings = WeatherSettings()
    private var pendingResetRequest: String? = null

    val context: Context
        get() = getApplication()

    fun start() {
        locationSettings.reloadSelected()
        updateProviders()
        // The inspector always shows these lines: their switches show on and can't be changed.
        showWaterEvent.dispatch(createSwitch(2, "Water temperature"))
        showUvEvent.dispatch(createSwitch(3, "UV index"))
        showRainEvent.dispatch(createSwitch(4, "Chance of precipitation"))
        val report = Options2(!SystemContext.isRestrictedBuild, Localizer.translate("Report weather"))
        reportEvent.dispatch(report)
    }

    fun stop() {
        removeRequestCallback = null
        resetRequestCallback = null
    }

    fun onPropertyClicked(id: Int) {
        val code = when (id) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> throw IllegalArgumentException("Unknown id $id")
        }
        activityEvent.dispatch(IntentData(code))
    }

    /**
     * A settings screen opened with [requestCode] has returned.
     */
    fun selectItem(requestCode: Int) {
        locationSettings.reloadSelected()
        updateProviders()
        val request = when (requestCode) {
            1 -> "current"
            2 -> "forecast"
            else -> return
        }
        val location = locationSettings.selectedLocation ?: return
        val ownId = location.getProviderId(request) ?: return
        if (ownId == WeatherManager.getProviderId(request)) return
        pendingResetRequest = request
        val dialog = DialogRequest()
        dialog.message = Localizer.translate("Use the new weather service for {0} too?").replace("{0}", location.getName())
        resetRequestCallback?.invoke(dialog)
    }

    fun confirmReset() {
        val request = pendingResetRequest ?: return
        pendingResetRequest = null
        locationSettings.onProviderCleared(request)
        locationSettings.applyChanges()
        updateProviders()
    }

    fun cancelReset() {
        pendingResetRequest = null
    }

    fun confirmRemove() {
        // The location's own providers and station are dropped: it follows the app's settings.
        locationSettings.onProviderCleared("current")
        locationSettings.onProviderCleared("forecast")
        locationSettings.applyChanges()
        updateProviders()
    }

    fun cancelRemove() {
        updateProviders()
    }

    fun setSwitchValue(@Suppress("UNUSED_PARAMETER") value: Boolean, options: Options2) {
        // The lines can't be turned off: the switch shows its state again.
        when (options.gravity) {
            2 -> showWaterEvent.dispatch(options)
            3 -> showUvEvent.dispatch(options)
            4 -> showRainEvent.dispatch(options)
        }
    }

    private fun updateProviders() {
        val current = PropertyItem(0, Localizer.translate("Current weather"))
        currentProviderEvent.dispatch(current)
        val forecast = PropertyItem(1, Localizer.translate("Weather forecast"))
        val forecastId = WeatherManager.resolveProviderId("forecast")
        forecast.summary = WeatherManager.getProviderName("forecast", forecastId) ?: ""
        forecastProviderEvent.dispatch(forecast)
        val location = locationSettings.selectedLocation
        val own = PropertyItem(5, location?.getName() ?: "")
        own.visible = location != null
        if (location != null) own.summary = StationTitleFormatter(location).buildFullSummary()
        locationProviderEvent.dispatch(own)
    }

    private fun createSwitch(id: Int, title: String): Options2 {
        // Not clickable: the screen shows such a switch on and disabled.
        val option = Options2(true, id, Localizer.translate(title))
        option.clickable = false
        return option
    }
}
