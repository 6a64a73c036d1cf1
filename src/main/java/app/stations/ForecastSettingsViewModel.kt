/*
 * Backs the screen for choosing the forecast weather provider, either globally or for one location
 * named in the arguments. readArguments must run before getProviderItems, because it seeds
 * providerId, and that value fixes which lazily built item starts selected. selectProvider records
 * the user's pick by list position. save then stores the pick on the given location, asks for
 * confirmation through onShowDialog when the selected location already has its own forecast
 * provider, or writes the pick globally. confirmReset and applyAndClose finish the confirmation
 * path and call onFinished. The empty "Default" id is always held as null.
 */
package app.stations

import androidx.lifecycle.ViewModel
import app.core.BuildConfig
import app.core.Logger
import app.debug2.Localizer
import app.util.Bundle2
import common.DialogRequest
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class ForecastSettingsViewModel : ViewModel() {
    /**
     * Null means the default provider; never the empty string, since setProviderId rejects "".
     */
    private var providerId: String? = null
    /**
     * Set once a pick differs from the current id, and never cleared, so choosing back the
     * original provider still counts as a change.
     */
    private var providerChanged: Boolean = false

    /**
     * True when the arguments named a location; save then writes only to that location and skips
     * the prompt.
     */
    private var locationFromExtras = false
    @JvmField
    val titleEvent = ObservableValue<String>("")
    /**
     * Built on first access only: the selected location's isUsa() decides whether the extra id is
     * appended, and providerId at that moment sets selected; later selectProvider calls do not
     * update selected.
     */
    private val providerItemsLazy = lazy {
        val list = mutableListOf<ProviderItem>()
        val locationInfo = locationStore.selectedLocation
        val isUsa: Boolean? = locationInfo?.isUsa()
        for (v in buildProviderInfos(isUsa == true)) {
            val item = ProviderItem(v.id, v.title, v.summary)
            item.extras = ItemExtras()
            item.selected = getProviderIdOrEmpty() == v.id
            list.add(item)
        }
        list
    }
    /**
     * Referenced by the lazy block above it; that works because the block runs only on first
     * access, after construction.
     */
    private val locationStore = WeatherSettings()

    @JvmField
    var onShowDialog: ((DialogRequest) -> Unit)? = null
    @JvmField
    var onFinished: (() -> Unit)? = null

    private fun getProviderIdOrEmpty(): String {
        return providerId ?: ""
    }

    private fun setProviderId(id: String?) {
        // Throws IllegalArgumentException on "", so list ids must be mapped to null first, as
        // selectProvider does.
        require (id != "")
        providerId = id
    }

    private fun showLocationPrompt() {
        val request = DialogRequest()
        // Names the current provider (the default one's name when providerId is null) and the
        // selected location, or "" when there is none.
        request.message = Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", getProviderName(), locationStore.selectedLocation?.getName() ?: "")
        onShowDialog?.invoke(request)
    }

    private fun applyChanges(resetLocationSettings: Boolean) {
        Logger.log("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=$resetLocationSettings")
        if (resetLocationSettings) {
            // Clears the location's own forecast setting before the global id is written.
            locationStore.onProviderCleared("forecast")
        }
        WeatherManager.setProviderId("forecast", providerId)
    }

    override fun onCleared() {
        // Drops the callbacks so they are not held after the ViewModel is cleared.
        onShowDialog = null
        onFinished = null
    }

    fun getRequiredLocation(): LocationInfo {
        // Throws IllegalStateException when no location is selected.
        return checkNotNull(locationStore.selectedLocation)
    }

    fun getProviderItems(): List<ProviderItem> {
        return providerItemsLazy.value
    }

    fun getProviderName(): String {
        return WeatherManager.getProviderName(providerId ?: WeatherManager.getDefaultProviderId("forecast")) ?: ""
    }

    /**
     * Saves provider changes.
     * Returns true if user confirmation dialog was shown.
     */
    fun save(): Boolean  {
        if (providerChanged) {
            // Per-location mode writes straight to the location and finishes without a dialog.
            if (locationFromExtras) {
                locationStore.onForecastProviderSelected(providerId, true)
                onFinished?.invoke()
                return false
            }
            // Global mode while the location has its own forecast provider: nothing is written
            // yet; confirmReset or applyAndClose completes it.
            if (locationStore.getProviderId("forecast") != null) {
                showLocationPrompt()
                return true
            }
            // This path returns false without calling onFinished.
            applyChanges(resetLocationSettings = false)
        }
        return false
    }

    fun confirmReset() {
        applyChanges(resetLocationSettings = true)
        onFinished?.invoke()
    }

    fun applyAndClose() {
        applyChanges(resetLocationSettings = false)
        onFinished?.invoke()
    }

    fun selectProvider(position: Int) {
        val providerItem = getProviderItems()[position]
        Logger.log("ForecastSettingsViewModel", "changeSelectedProviderId: ${providerItem.itemId}")
        // Index 0 is "Default" with id "", stored as null; picking it while providerId is already
        // null leaves providerChanged false.
        val itemId = if (providerItem.itemId == "") null else providerItem.itemId
        if (itemId != providerId) providerChanged = true
        this.setProviderId(itemId)
    }

    fun readArguments(extras: Bundle2?) {
        if (extras != null && extras.hasKey("extra_location_id")) {
            // A null value returns early, leaving the title, providerId and mode unset.
            val locationId = extras.getString("extra_location_id") ?: return
            locationStore.selectLocation(locationId)
            // For example "Weather forecast - " followed by the location name; the provider is
            // seeded from that location's own setting.
            titleEvent.value = Localizer.translate("Weather forecast") + " - " + getRequiredLocation().getName()
            this.setProviderId(locationStore.getProviderId("forecast"))
            locationFromExtras = true
        } else {
            locationStore.reloadSelected()
            titleEvent.value = Localizer.translate("Weather forecast")
            this.setProviderId(WeatherManager.getProviderId("forecast"))
        }
    }

    companion object {
        @JvmStatic
        fun providerInfosFor(addNws: Boolean): List<ProviderInfo> {
            return buildProviderInfos(addNws)
        }

        fun getProviderIds(addNws: Boolean): List<String> {
            val ids = if (BuildConfig.debug)
                WeatherManager.DEBUG_FORECAST_PROVIDERS
            else
                WeatherManager.FORECAST_PROVIDERS
            val list = mutableListOf<String>()
            // Slot 0 is always "" for "Default"; for example, two release providers with addNws
            // give four ids.
            list.add("")
            for (s in ids) {
                list.add(s)
            }
            if (addNws) {
                list.add("nws")
            }
            return list
        }

        fun buildProviderInfos(addNws: Boolean): List<ProviderInfo> {
            val ids = getProviderIds(addNws)
            return ids.mapIndexed { index, id ->
                val providerName = WeatherManager.getProviderName(id) ?: ""
                ProviderInfo().apply {
                    // Index 0 is titled with the translated "Default", whatever the name lookup
                    // returns; other unknown ids get "".
                    if (id == "foreca-nowcasting") summary = "By Foreca"
                    this.id = id
                    title = providerName
                    if (index == 0) title = Localizer.translate("Default")
                }
            }
        }
    }

}
