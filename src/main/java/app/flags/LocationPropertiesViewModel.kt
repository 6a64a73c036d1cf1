/*
 * Backs a location-properties screen. It holds which location is shown and whether it is home, and
 * publishes the title, geo switch, footer buttons, landscape subtitle and season row through
 * observable values, with signals asking the view for dialogs, intents and pickers. onViewCreated
 * must run first, because it sets the lateinit ids that every other member reads. Each user action
 * updates the flags or the location manager, then re-runs the update methods that feed the
 * observables. The season choice stays in memory until applyChanges writes it on back press, while
 * renames and landscape choices are written at once.
 */
package app.flags

import androidx.lifecycle.ViewModel
import common.DialogRequest
import common.ErrorMessage
import common.IntentData
import app.core.BuildConfig
import app.core.Logger
import settings.AppSettings.DeviceType
import app.permission.PermissionDialogState
import app.permission.LocationPermissions
import app.debug2.Localizer
import app.activity2.AllowAllPermissions
import app.activity2.PermissionResultCallback
import app.activity2.PermissionChecker
import app.activity2.PermissionType
import rs.lib.mp.event.Event2
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.climate.SeasonMap

class LocationPropertiesViewModel : ViewModel() {
    private lateinit var params: LocationPropertiesParams
    private var isHome = false
    /**
     * The id the screen was opened with, or the home id set when geo location is disabled.
     * resolvedLocationId can differ from it, because resolveLocationId maps it and may replace it
     * with the last geo location id.
     */
    private lateinit var _locationId: String
    val locationId: String
        get() = _locationId
    lateinit var resolvedLocationId: String
        private set
    /**
     * Non-null only while a manifest load runs. It blocks a second load and is cleared by the
     * task's finish handler.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Index into SeasonMap.SEASONS, where -1 means no season override. It is read from the city or
     * geo info, changed by the picker, and reset when seasons are switched off.
     */
    private var seasonIndex = -1
    /**
     * homeChanged and renamed are only ever set to true here. applyChanges reports them in
     * ProfileState.
     */
    private var homeChanged = false
    private var renamed = false

    val profileEvent = Signal<ProfileState>()
    /**
     * Consulted only when the geo switch is turned on, so a replacement must be assigned before
     * onUseCurrentLocation runs.
     */
    var permissionChecker: PermissionChecker = AllowAllPermissions()
    val titleEvent = ObservableValue("")
    val stateEvent = ObservableValue(ControlState())
    val footerStateEvent = ObservableValue(BooleanPair())
    val subtitleEvent = ObservableValue("")
    val seasonState = ObservableValue(MessageState())
    val renameEnabled = ObservableValue(false)
    val debugId = ObservableValue<String?>(null)
    val intentSignal = Signal<IntentData>()
    val permissionSignal = Signal<PermissionDialogState>()
    val errorSignal = Signal<ErrorMessage>()
    val dialogSignal = Signal<DialogRequest>()
    val renameSignal = Signal<String>()
    val seasonSignal = Signal<Int>()
    val titleSignal = Signal<String>()


    /**
     * Looked up again on each read, so it follows every change resolveLocationId makes. Reading it
     * before onViewCreated throws because the lateinit id is unset.
     */
    val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(this.resolvedLocationId)

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * False on any non-home screen, even when geo location is enabled globally.
     */
    private val isGeoLocationActive: Boolean
        get() = isHome && locationManager.isGeoLocationEnabled

    /**
     * Refreshes the subtitle first. A remote manifest load starts only when no loaded manifest
     * supplied a name and no load is already running; on success the load fills in the subtitle.
     */
    private fun resolveLandscape() {
        updateSubtitle()
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(this.locationId)
        if (this.subtitleEvent.value.isEmpty() && LandscapeInfo.Companion.isRemote(landscapeId) && this.manifestLoadTask == null) {
            loadLandscapeManifest(landscapeId)
        }
    }

    /**
     * The last geo location, when known, becomes the fixed home, so home stays where the device
     * last was. The screen is then rebound to that id and every derived value is refreshed.
     */
    private fun onGeoLocationDisable() {
        Logger.log("LocationPropertiesViewModel", "onGeoLocationDisable")
        var homeLocationId = locationManager.fixedHomeId
        val lastGeoLocationId = locationManager.lastGeoLocationId
        if (lastGeoLocationId != null) {
            locationManager.fixedHomeId = lastGeoLocationId
            homeLocationId = lastGeoLocationId
        }
        locationManager.isGeoLocationEnabled = false
        // Throws IllegalStateException when there is neither a fixed home nor a last geo location.
        checkNotNull(homeLocationId)
        this._locationId = homeLocationId
        resolveLocationId()
        updateTitle()
        updateControlState()
        resolveLandscape()
        updateSeasonIndex()
        updateSeasonState()
        updateRenameEnabled()
        homeChanged = true
    }

    private fun onGeoLocationEnable() {
        Logger.log("LocationPropertiesViewModel", "onGeoLocationEnable")
        // Without device support, the switch is forced off and intent 11 is dispatched instead.
        if (DeviceType.supportsLocation().not()) {
            val state = stateEvent.value
            state.isChecked = false
            stateEvent.value = state
            intentSignal.dispatch(IntentData(11))
            return
        }
        val type = PermissionType.LOCATION
        // The permission dialog is shown only when LOCATION is neither permanently denied nor held;
        // on a grant the callback re-enters this method, which then passes this
        // check.
        if (!this.permissionChecker.isPermanentlyDenied(type) && !this.permissionChecker.hasPermission(type)) {
            val requestData = PermissionDialogState(arrayOf(type))
            requestData.callback = object : PermissionResultCallback() {
                override fun onResult(grantResults: IntArray) {
                    // An empty result array is treated the same as a denial, and the switch is
                    // unchecked.
                    if (grantResults.size == 0 || !LocationPermissions.isGranted(grantResults)) {
                        val state = stateEvent.value
                        state.isChecked = false
                        stateEvent.value = state
                        return
                    }
                    // Permission granted, try enabling again
                    this@LocationPropertiesViewModel.onGeoLocationEnable()
                }
            }
            permissionSignal.dispatch(requestData)
            return
        }
        // The flag must be set before resolveLocationId, so that isGeoLocationActive is true and
        // the resolved id becomes the last geo location.
        locationManager.isGeoLocationEnabled = true
        homeChanged = true
        resolveLocationId()
        updateTitle()
        updateControlState()
        resolveLandscape()
        updateSeasonIndex()
        updateSeasonState()
        updateRenameEnabled()
        // Shows the newly active location, as title plus subtitle, through errorSignal.
        errorSignal.dispatch(ErrorMessage(Localizer.translate("Current Location") + ": " + this.locationInfo.formatTitleWithSubtitle(), false))
    }

    /**
     * Non-home screens get ControlState.create(). On home, the switch is checked only if geo is
     * active, the permission is held and the device supports location, so a revoked permission
     * shows it unchecked.
     */
    private fun updateControlState() {
        if (!isHome) {
            stateEvent.value = ControlState.create()
            return
        }
        val state = ControlState()
        state.isVisible = true
        val locationPermission = LocationPermissions.hasLocationPermission()
        state.isChecked = isGeoLocationActive && locationPermission && DeviceType.supportsLocation()
        state.label = locationInfo.formatTitleWithSubtitle()
        stateEvent.value = state
    }

    /**
     * The subtitle stays empty when the landscape has no info, no loaded manifest or no manifest
     * name. A name that is found is translated.
     */
    private fun updateSubtitle() {
        var subtitle = ""
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeIdForLocationId(this.locationId)
        val info = LandscapeInfoCollection.get(landscapeId)
        if (info != null && info.hasManifest) {
            val manifest = info.manifest
            subtitle = manifest.name ?: ""
            subtitle = Localizer.translate(subtitle)
        }
        subtitleEvent.value = subtitle
    }

    private fun updateDebugId() {
        // Set only in debug builds; otherwise it is null.
        debugId.value = if (BuildConfig.DEBUG) this.resolvedLocationId else null
    }

    private fun updateHomeButton() {
        val state = BooleanPair()
        // secondary is true exactly when the location is not home; primary is always true.
        state.secondary = !isHome
        state.primary = true
        footerStateEvent.value = state
    }

    /**
     * Maps locationId through resolveId, then overrides the result with the last geo id when geo
     * is active and one is known. Example: home id h, geo active, last geo id g gives
     * resolvedLocationId g.
     */
    private fun resolveLocationId() {
        var resolvedLocationId = locationManager.resolveId(this.locationId)
        checkNotNull(resolvedLocationId)
        this.resolvedLocationId = resolvedLocationId
        if (isGeoLocationActive) {
            val geoLocationId = locationManager.lastGeoLocationId
            if (geoLocationId != null) {
                resolvedLocationId = geoLocationId
                this.resolvedLocationId = resolvedLocationId
            }
        }
    }

    private fun updateSeasonState() {
        val state = MessageState()
        state.loading = BuildConfig.DEBUG
        // With index -1 the seasonId is null. A label is still built from the winter entry, but
        // the row is hidden.
        val seasonId: String? = if (seasonIndex >= 0) SeasonMap.SEASONS[seasonIndex] else null
        val name = SeasonMap.SEASON_NAMES[seasonId ?: "winter"]
        var label = name ?: ""
        label = Localizer.translate(label)
        state.text = label
        state.isVisible = seasonId != null
        seasonState.value = state
    }

    /**
     * Reads the geo info when geo is active, otherwise the city info, the same choice applyChanges
     * makes when writing. An id not in SEASONS gives -1 through indexOf.
     */
    private fun updateSeasonIndex() {
        val seasonId = if (isGeoLocationActive) {
            val geoInfo = locationManager.geoLocationInfo
            geoInfo.seasonId
        } else {
            getCityInfo().seasonId
        }
        seasonIndex = if (seasonId == null) -1 else SeasonMap.SEASONS.indexOf(seasonId)
    }

    /**
     * Priority is current location, then Home, then the location's own name.
     */
    private fun updateTitle() {
        val title = if (isGeoLocationActive) {
            Localizer.translate("Current Location")
        } else if (isHome) {
            Localizer.translate("Home")
        } else {
            locationInfo.getName()
        }
        titleEvent.value = title
    }

    private fun updateRenameEnabled() {
        renameEnabled.value = !isGeoLocationActive
    }

    /**
     * A hidden row or index -1 writes null, which clears any season override. The value goes to
     * the geo info or the city info, matching what updateSeasonIndex read.
     */
    private fun applyChanges() {
        var seasonId: String? = null
        if (seasonState.value.isVisible && seasonIndex >= 0) {
            seasonId = SeasonMap.SEASONS[seasonIndex]
        }
        if (isGeoLocationActive) {
            val geoInfo = locationManager.geoLocationInfo
            geoInfo.seasonId = seasonId
            geoInfo.apply()
        } else {
            val info = getCityInfo()
            info.seasonId = seasonId
            info.apply()
        }
        // the infos' changes (the season, a rename) reach the collection's listeners: the screens' locations
        LocationInfoCollection.apply()
        locationManager.invalidate()
        locationManager.apply()
        val state = ProfileState()
        // A home change is reported only if the screen is showing home when it closes.
        state.isHomeChanged = this.homeChanged && isHome
        // The unresolved id is reported, not resolvedLocationId.
        state.id = this.locationId
        state.isRenamed = this.renamed
        profileEvent.dispatch(state)
    }

    /**
     * Maps the current resolved location to its city entry; throws when there is none. Season,
     * rename and landscape edits all land on this city entry.
     */
    private fun getCityInfo(): LocationInfo {
        val idOrNull = locationManager.resolveCityIdOrNull(locationInfo.id)
        checkNotNull(idOrNull)
        return LocationInfoCollection.get(idOrNull)
    }

    fun loadLandscapeManifest(landscapeId: String) {
        Logger.log("LocationPropertiesViewModel", "loadLandscapeManifest: " + landscapeId)
        if (!LandscapeInfo.Companion.isRemote(landscapeId) || manifestLoadTask != null) {
            return
        }
        val task = LandscapeManifestLoadTask(landscapeId)
        // The handler detaches itself and clears the task before checking success, so a failed
        // load can be retried by a later resolveLandscape.
        task.onFinishSignal.add(onFinish@{ _: Event2 ->
            task.onFinishSignal.removeAll()
            manifestLoadTask = null
            if (!task.isSuccess) {
                return@onFinish
            }
            updateSubtitle()
        })
        manifestLoadTask = task
        task.start()
    }

    fun onBackPressed() {
        Logger.log("LocationPropertiesViewModel", "onBackPressed")
        applyChanges()
    }

    /**
     * Only listeners are removed; fields keep their values until onViewCreated recomputes them.
     */
    fun onDestroyView() {
        Logger.log("LocationPropertiesViewModel", "onDestroyView")
        titleEvent.removeAll()
        stateEvent.removeAll()
        permissionSignal.removeAll()
        intentSignal.removeAll()
        errorSignal.removeAll()
        dialogSignal.removeAll()
        profileEvent.removeAll()
        footerStateEvent.removeAll()
        renameSignal.removeAll()
        subtitleEvent.removeAll()
        seasonState.removeAll()
        seasonSignal.removeAll()
        titleSignal.removeAll()
        debugId.removeAll()
        renameEnabled.removeAll()
    }

    fun onLandscapeClick() {
        Logger.log("LocationPropertiesViewModel", "onLandscapeClick")
        // Asks the view, through intent 12, for a landscape choice; the result comes back to
        // onLandscapeSelected.
        intentSignal.dispatch(IntentData(12))
    }

    /**
     * Written to the city info at once. resolveLandscape then refreshes the subtitle and may start
     * a manifest load for the new landscape.
     */
    fun onLandscapeSelected(landscapeId: String) {
        val info = getCityInfo()
        info.landscapeId = landscapeId
        info.apply()
        resolveLandscape()
    }

    /**
     * Turns geo off and fixes home to this location, then refreshes the title, the switch and the
     * footer for the now-home screen.
     */
    fun onMakeHomeClick() {
        Logger.log("LocationPropertiesViewModel", "onMakeHomeClick")
        locationManager.isGeoLocationEnabled = false
        locationManager.fixedHomeId = locationId
        homeChanged = true
        isHome = true
        resolveLocationId()
        updateTitle()
        updateControlState()
        updateHomeButton()
    }

    /**
     * Switching off hides the row by resetting the index. Switching on leaves the index unchanged
     * and only sends the view a title for the next step.
     */
    fun onSeasonEnabledChanged(isEnable: Boolean) {
        if (!isEnable) {
            seasonIndex = -1
            updateSeasonState()
            return
        }
        val title = if (isGeoLocationActive) Localizer.translate("Current Location") else locationInfo.formatTitle()
        titleSignal.dispatch(title)
    }

    fun onSeasonPickerClick() {
        seasonSignal.dispatch(seasonIndex)
    }

    fun onRenameClick() {
        Logger.log("LocationPropertiesViewModel", "onRenameClick")
        val name = getCityInfo().getName()
        renameSignal.dispatch(name)
    }

    /**
     * The rename flag is set only when the text differs, but the name is written and applied
     * either way. The title and switch label are then refreshed.
     */
    fun onRenamed(text: String) {
        if (getCityInfo().getName() != text) {
            renamed = true
        }
        getCityInfo().setName(text)
        getCityInfo().apply()
        updateTitle()
        updateControlState()
    }

    fun onSeasonListClick() {
        seasonSignal.dispatch(seasonIndex)
    }

    /**
     * Shows the season row, and the picker starts at index 0 when no season is chosen yet.
     */
    fun onSeasonPickerOpen() {
        val state = seasonState.value
        state.isVisible = true
        seasonState.value = state
        var values = seasonIndex
        if (values < 0) {
            values = 0
        }
        seasonSignal.dispatch(values)
    }

    /**
     * The index is stored as given. It must be a valid SEASONS index, because updateSeasonState
     * reads SEASONS[index].
     */
    fun onSeasonSelected(which: Int) {
        var index = which
        Logger.log("LocationPropertiesViewModel", "onSeasonSelected: $index")
        seasonIndex = index
        updateSeasonState()
    }

    /**
     * A permanent denial is checked before device support, and each path resets the switch.
     * Unchecking goes straight to onGeoLocationDisable without any permission check.
     */
    fun onUseCurrentLocation(checked: Boolean) {
        Logger.log("LocationPropertiesViewModel", "onUseCurrentLocation: $checked")
        // When LOCATION is permanently denied, the switch is reset and a dialog is
        // requested instead of turning geo location on.
        if (checked && this.permissionChecker.isPermanentlyDenied(PermissionType.LOCATION)) {
            val state = stateEvent.value
            state.isChecked = false
            stateEvent.value = state
            dialogSignal.dispatch(DialogRequest(true))
            return
        }
        if (DeviceType.supportsLocation().not()) {
            intentSignal.dispatch(IntentData(11))
            val state = stateEvent.value
            state.isChecked = false
            stateEvent.value = state
            return
        }
        if (checked) {
            onGeoLocationEnable()
        } else onGeoLocationDisable()
    }

    /**
     * Ids and isHome must be set before resolveLocationId, and resolveLocationId must run before
     * the updates that read locationInfo.
     */
    fun onViewCreated(params: LocationPropertiesParams) {
        this.params = params
        isHome = params.isHome
        _locationId = params.locationId
        Logger.log("LocationPropertiesViewModel", "onViewCreated: locationId=" + this.locationId)
        resolveLocationId()
        updateTitle()
        updateControlState()
        updateHomeButton()
        resolveLandscape()
        updateSeasonIndex()
        updateSeasonState()
        updateRenameEnabled()
        updateDebugId()
    }

    companion object
}
