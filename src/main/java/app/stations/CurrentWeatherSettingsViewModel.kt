/*
 * Backs a settings screen for choosing where current weather comes from, either a weather provider
 * row or a nearby station row, globally or for one location whose id arrives in the arguments.
 * setArguments must run first: it selects the location, publishes the provider rows and, when
 * allowed, starts the station controller, whose status callbacks rebuild the station section of
 * the shared items list. Selection lives on the list items themselves, and clicks and activity
 * results pass through applyStation and selectItemAt into locationSettings. On back, onBackPressed
 * saves, shows a forecast prompt or asks through messageListener, and the answers finish through
 * doneListener.
 */
package app.stations

import androidx.lifecycle.ViewModel
import app.core.BuildConfig
import app.core.Logger
import app.debug2.Localizer
import app.core.TimeUtils
import app.util.Bundle2
import app.core.ThreadUtils
import common.ActivityRequest
import common.DialogRequest
import common.IntentData
import common.Status
import rs.lib.mp.event.ObservableValue
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class CurrentWeatherSettingsViewModel : ViewModel() {
    val title = ObservableValue("")
    /**
     * The single row list: the provider header and provider rows come first, then the station
     * section. Several paths reassign it to itself instead of building a new list.
     */
    val items = ObservableValue<List<ListItem>>(listOf())
    private var itemListener: Function1<ListItem, Unit>? = null
    private var dialogListener: Function1<DialogRequest, Unit>? = null
    private var messageListener: Function1<String, Unit>? = null
    private var linkListener: Function1<String, Unit>? = null
    private var headerButtonListener: Function1<IntentData, Unit>? = null
    private var stationSelectedListener: Function1<ListItem?, Unit>? = null
    private var licenseLimitListener: Function0<Unit>? = null
    private var secondaryDialogListener: Function1<DialogRequest, Unit>? = null
    private var doneListener: Function0<Unit>? = null
    private var arguments: Bundle2? = null
    /**
     * License state captured in setArguments; unlimitedChanged compares the live value against it.
     */
    private var wasUnlimited = false
    /**
     * Set by onProviderSelected and cleared by applyStation; onBackPressed uses it to decide
     * whether a provider choice needs saving.
     */
    private var providerChanged = false
    /**
     * Set only when the global forecast provider was switched from the prompt, so that
     * saveProviderSettings(true) also clears the location's forecast override.
     */
    private var forecastChanged = false
    /**
     * Once the prompt's third button sets this, shouldOfferForecast returns false for the rest of
     * this view model's life.
     */
    private var forecastDismissed = false
    /**
     * The header instance last built by createStationsHeader. removeStationRows matches it by
     * identity and always runs before a new header is built, so the stale header is still the
     * referenced one.
     */
    private var stationsHeader: ListItem? = null

    /**
     * providerListController is assigned in loadProviders. stationListController is assigned only
     * when station settings are allowed, so reloadStations, onResult or removeStation would hit an
     * uninitialized lateinit property otherwise.
     */
    private lateinit var providerListController: WeatherProviderListController
    private lateinit var stationListController: StationListController

    private val locationSettings = WeatherSettings()
    /**
     * True when the arguments carried a location id. Choices are then saved on that location
     * through locationSettings instead of globally through WeatherManager.
     */
    private var hasLocationExtra = false

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    /**
     * Must be called before anything else. The location has to be selected first because
     * loadProviders and createStationsHeader checkNotNull it, and the providers must load before
     * the stations because station status handling appends to the list they build.
     */
    fun setArguments(args: Bundle2?) {
        arguments = args
        wasUnlimited = licenseManager.isUnlimited

        val locationExtra = args?.getString("extra_location_id")
        if (locationExtra == null) {
            locationSettings.reloadSelected()
            title.value = Localizer.translate("Current weather")
        } else {
            hasLocationExtra = true
            locationSettings.selectLocation(locationExtra)
            val loc = checkNotNull(locationSettings.selectedLocation)
            title.value = Localizer.translate("Current weather") + " - " + loc.getName()
        }

        loadProviders()
        if (isStationSettingsAllowed()) {
            loadStations()
        }
    }

    /**
     * Runs the comparison against the snapshot; on a change it updates the snapshot and re-sets
     * the list so that rows depending on the license are published again.
     */
    fun refreshIfLicenseChanged() {
        if (unlimitedChanged()) {
            wasUnlimited = licenseManager.isUnlimited
            items.value = items.value
        }
    }

    private fun isStationSettingsAllowed(): Boolean {
        val b = arguments
        // Missing arguments and a missing key both count as allowed.
        return if (b != null) b.getBooleanOr("allow_station_settings", true) else true
    }

    private fun loadProviders() {
        val location = checkNotNull(locationSettings.resolvedLocation)
        val settingsLocation = checkNotNull(locationSettings.selectedLocation)

        // Starts from the global current provider, replaces it with the location's own provider in
        // per-location mode, and turns null into an empty id.
        var lastSelectedProviderId = WeatherManager.getProviderId("current")
        if (hasLocationExtra) {
            lastSelectedProviderId = settingsLocation.getProviderId("current")
        }
        lastSelectedProviderId = lastSelectedProviderId ?: ""

        // When a station is already chosen, the controller gets null so no provider row starts
        // selected. This keeps at most one selected row, which assertSingleProviderSelected
        // checks.
        val hasSelectedStation = settingsLocation.stationInfo != null

        providerListController = WeatherProviderListController(
            location,
            if (hasSelectedStation) null else lastSelectedProviderId
        )
        providerListController.itemChangedEvent.add { e ->
            val item = checkNotNull(e)
            itemListener?.invoke(item)
        }

        val itemList = mutableListOf<ListItem>()
        // The tag "p" marks the provider header; the station header uses "s".
        itemList.add(HeaderItem(Localizer.translate("Weather service"), "p"))
        itemList.addAll(providerListController.items)
        items.value = itemList

        // Weather is requested only after the rows are published, and row updates arrive through
        // itemChangedEvent.
        providerListController.loadWeatherAsync()
    }

    private fun loadStations() {
        // The controller gets latitude, longitude, and the location id and night flag from
        // createArguments.
        val args = createArguments()
        stationListController = StationListController(args)
        stationListController.onStateChanged = { status -> handleStationLoadingStatus(status) }
        stationListController.onItemChanged = { item -> itemListener?.invoke(item) }
        stationListController.onFinished = { items.value = items.value }
        stationListController.loadStations()
    }

    /**
     * Rebuilds a copy of the list, then publishes it once. PROGRESS keeps the existing station
     * rows, drops the add row and appends a loading row. ERROR rebuilds the whole station section
     * and ends it with a retry/error row. Any other status rebuilds with a header only when
     * stations exist. Example: [p header, 3 providers, s header, 2 stations, add] on PROGRESS
     * becomes [..., 2 stations, loading], and success with 4 stations then gives [p header, 3
     * providers, new s header, 4 stations, add].
     */
    private fun handleStationLoadingStatus(status: Status) {
        ThreadUtils.flushWorker()
        Logger.log(
            "CurrentWeatherSettingsViewModel",
            "handleStationLoadingStatus: " + status
        )
        val itemsList = items.value.toMutableList()
        if (status == Status.PROGRESS) {
            itemsList.removeAll { it.type == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION }
            itemsList.add(ListItem(ItemType.TYPE_LOADING))
        } else if (status == Status.ERROR) {
            removeStationRows(itemsList)
            // Computed after the station rows are removed, so only rows outside the station
            // section count here.
            val selectedProvider = itemsList.any { it.selected }
            val stations = checkNotNull(stationListController.items)
            if (stations.isNotEmpty()) {
                itemsList.add(createStationsHeader())
            }
            // A station keeps its selection only while no other item is selected
            stations.firstOrNull { it.selected }?.selected = !selectedProvider
            itemsList.addAll(stations)
            itemsList.add(
                ListItem(
                    ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                    text = Localizer.translate("Add your weather station")
                )
            )
            itemsList.add(ErrorItem(Localizer.translate("Retry"), Localizer.translate("Error")))
        } else {
            val stations = checkNotNull(stationListController.items)
            if (stations.isEmpty()) {
                removeStationRows(itemsList)
                itemsList.add(
                    ListItem(
                        ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                        text = Localizer.translate("Add your weather station")
                    )
                )
            } else {
                // Old station section rows are removed before the header is added, so each
                // reload shows a single header.
                val loaded = checkNotNull(stationListController.items)
                removeStationRows(itemsList)
                itemsList.add(createStationsHeader())
                itemsList.addAll(loaded)
                itemsList.add(
                    ListItem(
                        ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION,
                        text = Localizer.translate("Add your weather station")
                    )
                )
            }
        }
        items.value = itemsList
    }

    /**
     * Strips the whole station section, including the header by identity, error, station, loading
     * and add rows. The provider header and provider rows are left untouched.
     */
    private fun removeStationRows(list: MutableList<ListItem>) {
        list.removeAll {
            it === stationsHeader || it is ErrorItem ||
                it.type == ItemType.TYPE_STATION || it.type == ItemType.TYPE_LOADING ||
                it.type == ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION
        }
    }

    /**
     * Reads the selection from the published rows, not from the station controller.
     */
    private fun hasSelectedStation(): Boolean {
        return items.value.any { item -> item.type == ItemType.TYPE_STATION && item.selected }
    }

    /**
     * Builds a title such as "Oslo - Weather stations" with the summary "Map", and records the
     * header for later identity-based removal.
     */
    private fun createStationsHeader(): ListItem {
        val loc = checkNotNull(locationSettings.selectedLocation)
        val title = loc.getName() + " - " + Localizer.translate("Weather stations")
        return HeaderItem(title, "s").apply {
            checked = true
            summary = Localizer.translate("Map")
        }.also { stationsHeader = it }
    }

    /**
     * Code 11 matches the request code sent by onHeaderButtonClick. The bundle must be non-null or
     * the !! throws, and a station id not among the controller's items returns silently with
     * nothing selected.
     */
    fun onResult(result: ActivityRequest) {
        if (result.code == 11) {
            val data = result.bundle
            val stationId = data!!.getString("station_id")
            val station = stationListController.items.find { it.itemId == stationId } ?: return
            applyStation(station)
            val listener = stationSelectedListener
            listener?.invoke(station)
        }
    }

    /**
     * A chosen station overrides any pending provider change. The station must already be in
     * items, since a missing one gives index -1 and selectItemAt would index out of range.
     */
    private fun applyStation(station: StationItem) {
        providerChanged = false
        markStationSelected(station)
        val index =
            items.value.indexOfFirst { item -> item is StationItem && item.itemId == station.itemId }
        selectItemAt(index)
    }

    /**
     * Clears only the first selected row it finds and then selects the matching station, notifying
     * itemListener for each row it changes.
     */
    private fun markStationSelected(station: StationItem) {
        val items = items.value
        val current = items.find { it.selected }
        if (current != null) {
            current.selected = false
            itemListener?.invoke(current)
        }
        val next = items.find { item ->
            item is StationItem && item.itemId == station.itemId
        }
        if (next != null) {
            next.selected = true
            itemListener?.invoke(next)
        }
    }

    /**
     * Only provider and station rows trigger a save path; header, loading, add and error rows are
     * ignored.
     */
    fun selectItemAt(index: Int) {
        val item = items.value[index]
        if (item.type == ItemType.TYPE_PROVIDER) {
            onProviderSelected(item)
        } else if (item.type == ItemType.TYPE_STATION) {
            onStationSelected(item as StationItem)
        }
    }

    fun removeStation(station: StationItem) {
        stationListController.loadWeatherIfNeeded(station)
    }

    private fun onProviderSelected(item: ListItem) {
        Logger.log("CurrentWeatherSettingsViewModel", "onProviderSelected: " + item)
        providerChanged = true
        // In per-location mode, choosing a provider clears the station stored on that location.
        if (hasLocationExtra) {
            locationSettings.onStationSelected(null, null, true)
        }
        assertSingleProviderSelected()
    }

    /**
     * onItemClick sends unlicensed rows with the isAerisProvider flag to licenseLimitListener
     * first, so this check fires only for other routes such as onResult. A row with an empty
     * itemId passes a null provider.
     */
    private fun onStationSelected(item: StationItem) {
        Logger.log("CurrentWeatherSettingsViewModel", "onStationSelected: " + item)
        if (item.isAerisProvider && !licenseManager.isUnlimited) {
            throw IllegalStateException("Check failed.")
        }
        var provider: String? = null
        if ("" != item.itemId) {
            provider = item.providerId
        }
        val station = item.stationInfo
        locationSettings.onStationSelected(provider, station, false)
        assertSingleProviderSelected()
    }

    /**
     * Returns true when the back press is consumed, that is when settings were saved, a prompt was
     * shown or a question was asked, and false to let normal back proceed. Trace, global mode:
     * provider changed, no station, no forecast offer, and the location has its own current
     * provider, so applyCurrentProvider asks and returns false, and the press is consumed.
     */
    fun onBackPressed(): Boolean {
        Logger.log(
            "CurrentWeatherSettingsViewModel",
            "onBackPressed: providerChanged=" + providerChanged + ", stationSelected=" + hasSelectedStation()
        )
        val hasStation = hasSelectedStation()
        if (hasLocationExtra) {
            if (!hasStation && !providerChanged) {
                return false
            }
            if (!hasStation && shouldOfferForecast()) {
                showForecastPrompt()
                return true
            }
            saveSettings()
            doneListener?.invoke()
            return true
        }
        if (providerChanged && !hasStation) {
            if (shouldOfferForecast()) {
                showForecastPrompt()
                return true
            }
            if (!applyCurrentProvider()) {
                return true
            }
        }
        return false
    }

    // Offers Foreca for the forecast too when it was picked for current weather
    private fun shouldOfferForecast(): Boolean {
        // Requires the selected provider to be one of the two listed ids while the applicable
        // forecast provider is not yet the first of them. The location's forecast provider applies
        // in per-location mode, the global one otherwise.
        if (forecastDismissed) {
            return false
        }
        val providerId = getSelectedProviderId()
        if (hasLocationExtra) {
            return ("foreca" == providerId || "foreca-nowcasting" == providerId) && "foreca" != locationSettings.getProviderId("forecast")
        }
        return ("foreca" == providerId || "foreca-nowcasting" == providerId) && "foreca" != WeatherManager.getProviderId("forecast")
    }

    /**
     * Primary accepts, secondary declines, tertiary dismisses. A null provider name shows as an
     * empty quote in the message.
     */
    private fun showForecastPrompt() {
        val foreca = WeatherManager.getProviderName("foreca")
        val message = Localizer.format("Receive Weather Forecast from \"{0}\" as well?", foreca ?: "")
        val dialog = DialogRequest()
        dialog.message = message
        dialog.onPrimary = {
            onForecastAccepted()
        }
        dialog.onSecondary = {
            onForecastDeclined()
        }
        dialog.onTertiary = {
            onForecastDismissed()
        }
        dialogListener?.invoke(dialog)
    }

    /**
     * In per-location mode, sets the location's forecast provider and saves it. In global mode,
     * switches the global forecast provider, then applies the current provider and calls done only
     * if no further question was needed.
     */
    private fun onForecastAccepted() {
        if (hasLocationExtra) {
            locationSettings.onForecastProviderSelected("foreca", true)
            saveSettings()
            doneListener?.invoke()
            return
        }
        forecastChanged = true
        WeatherManager.setProviderId("forecast", "foreca")
        if (applyCurrentProvider()) {
            doneListener?.invoke()
        }
    }

    /**
     * Saves nothing and leaves the screen open; the next back press skips the prompt.
     */
    private fun onForecastDismissed() {
        forecastDismissed = true
    }

    /**
     * Takes the same path as accepting but leaves the forecast provider unchanged.
     */
    private fun onForecastDeclined() {
        if (hasLocationExtra) {
            saveSettings()
            doneListener?.invoke()
            return
        }
        if (applyCurrentProvider()) {
            doneListener?.invoke()
        }
    }

    /**
     * If the location has its own current provider, asks the user and returns false, with the
     * answer arriving through onConfirmUseCurrent or onDeclineUseCurrent. Otherwise it saves
     * globally and keeps the location override.
     */
    private fun applyCurrentProvider(): Boolean {
        if (locationSettings.getProviderId("current") != null) {
            askToUseProvider()
            return false
        }
        saveProviderSettings(false)
        return true
    }

    fun onDeclineUseCurrent() {
        saveProviderSettings(false)
        doneListener?.invoke()
    }

    /**
     * Confirming clears the location's current override, and its forecast override too when
     * forecastChanged is set, so the global choice takes effect there.
     */
    fun onConfirmUseCurrent() {
        saveProviderSettings(true)
        doneListener?.invoke()
    }

    private fun saveSettings() {
        val providerId = getSelectedProviderId()
        // Saves for the location; the second argument is true only when no station row is
        // selected.
        locationSettings.onCurrentProviderSelected(providerId, !hasSelectedStation(), true)
    }

    private fun saveProviderSettings(clearLocationStation: Boolean) {
        val selected = getSelectedProviderId()
        if (clearLocationStation) {
            locationSettings.onProviderCleared("current")
            if (forecastChanged) {
                locationSettings.onProviderCleared("forecast")
            }
        }
        WeatherManager.setProviderId("current", selected)
    }

    private fun askToUseProvider() {
        val provider = getCurrentProviderName()
        val message =
            Localizer.format("Do you want to use \"{0}\" for \"{1}\"?", provider ?: "", locationSettings.selectedLocation?.getName() ?: "")
        messageListener?.invoke(message)
    }

    /**
     * Falls back to the globally resolved current provider when no provider row is selected. It
     * returns an empty string rather than null.
     */
    private fun getCurrentProviderName(): String? {
        val selectedId = getSelectedProviderId()
        val name = WeatherManager.getProviderName(
            selectedId ?: WeatherManager.resolveProviderId("current")
        )
        return name ?: ""
    }

    private fun getSelectedProviderId(): String? {
        val provider = items.value.find { it.selected && it.type == ItemType.TYPE_PROVIDER }
            ?: return null
        val item = provider as ProviderItem
        // A selected row with an empty id yields null, the same as having no selection.
        return if ("" == item.itemId) null else item.itemId
    }

    private fun unlimitedChanged(): Boolean {
        return wasUnlimited != licenseManager.isUnlimited
    }

    /**
     * Valid only for station rows; any other row type throws. Order: the license gate first, then
     * rows whose StationInfo reports isPws() get a confirmation dialog that applies the station
     * only on the primary button, and everything else is applied at once.
     */
    fun onItemClick(index: Int) {
        Logger.log("CurrentWeatherSettingsViewModel", "onItemClick: " + index)
        val station = items.value[index] as? StationItem
            ?: throw IllegalStateException("Check failed.")

        if (station.isAerisProvider && !licenseManager.isUnlimited) {
            licenseLimitListener?.invoke()
            return
        }
        val stationInfo = station.stationInfo
        if (stationInfo != null && stationInfo.isPws()) {
            val dialog = DialogRequest()
            dialog.message = buildPrivateStationWarning(stationInfo)
            dialog.onPrimary = {
                applyStation(station)
            }
            secondaryDialogListener?.invoke(dialog)
            return
        }
        applyStation(station)
    }

    fun onHeaderButtonClick() {
        Logger.log("CurrentWeatherSettingsViewModel", "onHeaderButtonClick")
        val earth = locationSettings.getEarthPosition()
        // Does nothing without a selected location; otherwise opens the station picker with
        // request code 11, which onResult then handles.
        val loc = locationSettings.selectedLocation ?: return
        val args = StationsViewModel.buildStationArgs(earth.latitude, earth.longitude, loc.id)
        headerButtonListener?.invoke(
            IntentData(11, args)
        )
    }

    fun onLinkClick() {
        Logger.log("CurrentWeatherSettingsViewModel", "onLinkClick")
        linkListener?.invoke("https://www.pwsweather.com")
    }

    /**
     * Debug builds only. It counts selected rows of every type, not just providers, and fails when
     * two or more are selected.
     */
    fun assertSingleProviderSelected() {
        if (BuildConfig.DEBUG) {
            val selected = items.value.filter { item -> item.selected }
            if (selected.size >= 2) {
                throw IllegalStateException("Check failed.")
            }
        }
    }

    /**
     * Latitude and longitude are always set; the location id and a night flag for the current time
     * are added only when a location is selected.
     */
    private fun createArguments(): Bundle2 {
        val b = Bundle2()
        val p = locationSettings.getEarthPosition()
        b.putDouble("extraLatitudeId", p.latitude)
        b.putDouble("extraLongitudeId", p.longitude)
        val loc = locationSettings.selectedLocation
        if (loc != null) {
            b.putString("extraLocationId", loc.id)
            val now = TimeUtils.currentTimeMillis()
            val isNight = locationSettings.isNightAt(now, loc)
            b.putBoolean("extraIsNight", isNight)
        }
        return b
    }

    fun reloadStations() {
        stationListController.loadStations()
    }

    fun setDoneListener(listener: Function0<Unit>?) {
        doneListener = listener
    }

    fun setHeaderButtonListener(listener: Function1<IntentData, Unit>?) {
        headerButtonListener = listener
    }

    fun setLicenseLimitListener(listener: Function0<Unit>?) {
        licenseLimitListener = listener
    }

    fun setDialogListener(listener: Function1<DialogRequest, Unit>?) {
        dialogListener = listener
    }

    fun setLinkListener(listener: Function1<String, Unit>?) {
        linkListener = listener
    }

    fun setItemListener(listener: Function1<ListItem, Unit>?) {
        itemListener = listener
    }

    fun setMessageListener(listener: Function1<String, Unit>?) {
        messageListener = listener
    }

    fun setSecondaryDialogListener(listener: Function1<DialogRequest, Unit>?) {
        secondaryDialogListener = listener
    }

    fun setStationSelectedListener(listener: Function1<ListItem?, Unit>?) {
        stationSelectedListener = listener
    }

    fun getItemListener(): Function1<ListItem, Unit>? = itemListener

    fun getDialogListener(): Function1<DialogRequest, Unit>? = dialogListener

    fun getSecondaryDialogListener(): Function1<DialogRequest, Unit>? = secondaryDialogListener

    /**
     * Detaches the observers, drops every listener and disposes the provider controller. Station
     * callbacks are cleared under the same condition that decided whether the station controller
     * was created.
     */
    override fun onCleared() {
        items.removeAll()
        title.removeAll()
        itemListener = null
        doneListener = null
        dialogListener = null
        messageListener = null
        linkListener = null
        headerButtonListener = null
        stationSelectedListener = null
        licenseLimitListener = null
        secondaryDialogListener = null
        providerListController.dispose()
        if (isStationSettingsAllowed()) {
            stationListController.clearCallbacks()
        }
    }

    companion object {
        /**
         * The label is "simpleId name", for example "KX1 Hill", or just the name when the two are
         * equal. trimIndent drops the blank first and last lines and the common indent, leaving
         * line1, an empty line, then line2.
         */
        fun buildPrivateStationWarning(info: StationInfo): String {
            var label = info.simpleId + " " + info.name
            if (info.simpleId == info.name) {
                label = info.name ?: ""
            }
            val line1 = Localizer.format("Private Weather Stations may not be reliable.")
            val line2 = Localizer.format("Do you really want to receive the weather from \"{0}\"?", label)
            return "\n     $line1\n\n\n     ".trimIndent() + line2
        }
    }
}
