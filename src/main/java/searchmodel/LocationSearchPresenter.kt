package searchmodel

import android.content.Intent
import app.activity2.PermissionResultCallback
import app.activity2.PermissionType
import app.compat.DeviceUtils
import app.content.ContentItem
import app.core.AppHolder
import app.core.TimeUtils
import app.debug2.Localizer
import app.flags.ProfileState
import app.permission.LocationPermissions
import app.permission.PermissionDialogState
import app.permission.ui.ActivityPermissionChecker
import app.prompt.Log2
import common.IntentData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import livedata.ValueLiveData
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.event.Event2
import rs.lib.mp.event.Signal
import settings.AppSettings.DeviceType
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The location search screen's logic. The list shows the user's locations (home first, then the
 * recent ones); a query of three characters or more (one or more with CJK characters) asks the
 * location server for places. A place picked from the results is downloaded, added to the recent
 * locations and selected (in the home search, made the home); then locationSelected fires with its
 * id. The home search (the first start's, or the home row's Change) also offers the device's
 * current location as the home.
 */
class LocationSearchPresenter {
    enum class State {
        STATE_NOT_SET,
        STATE_DEFAULT,
        STATE_HOME_SEARCH,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION,
        STATE_PROGRESS,
        STATE_ERROR,
        STATE_NO_RESULTS
    }

    private val listItems = ValueLiveData<List<LocationListItem>>()
    private val itemChanged = ValueLiveData<Int>()
    private val scrollToPosition = ValueLiveData<Int>()
    private val itemRemoved = ValueLiveData<Int>()
    private val itemMoved = ValueLiveData<IntArray>()
    private val itemRangeChanged = ValueLiveData<IntArray>()
    private val searchState = ValueLiveData<State>()
    private val message = ValueLiveData<String>()
    private val searchResults = ValueLiveData<MutableList<LocationListItem>>()
    private val errorText = ValueLiveData<String?>()
    private val progressText = ValueLiveData<String?>()
    private val resetRequest = ValueLiveData<Any?>()
    private val showKeyboardRequest = ValueLiveData<Any?>()
    private val hideKeyboardRequest = ValueLiveData<Any?>()
    private val permissionDeniedEvent = ValueLiveData<Any?>()
    private val searchText = ValueLiveData<String>()
    private val locationSelected = Signal<String?>()
    val onSaveUiState = ValueLiveData<Any?>()
    val onLocationEvent = ValueLiveData<IntentData>()
    /** Properties chosen from a row's card menu: the location whose properties screen opens. */
    val onPropertiesRequest = Signal<String>()
    /** The location permission to ask the user for; its callback gets the answer. */
    val onPermissionRequest = Signal<PermissionDialogState>()

    private var atLeastAndroid6 = false
    private var atLeastAndroid11 = false
    private var permissionChecker: ActivityPermissionChecker? = null
    private var homeSearch = false
    private var pickerMode = false
    private var keyboardVisible = false
    private var query = ""
    private var searchCount = 0
    private var disposed = false
    private var onItemDeleted: ((Int, LocationListItem) -> Unit)? = null
    private var downloadTask: LocationInfoDownloadTask? = null

    fun setAtLeastAndroid6(value: Boolean) {
        atLeastAndroid6 = value
    }

    fun setAtLeastAndroid11(value: Boolean) {
        atLeastAndroid11 = value
    }

    fun setPermissionChecker(checker: ActivityPermissionChecker) {
        permissionChecker = checker
    }

    fun setInitialHomeSearch(value: Boolean) {
        homeSearch = value
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setKeyboardVisible(value: Boolean) {
        keyboardVisible = value
    }

    fun setOnItemDeleted(callback: (index: Int, item: LocationListItem) -> Unit) {
        onItemDeleted = callback
    }

    fun getListItems() = listItems
    fun getItemChanged() = itemChanged
    fun getScrollToPosition() = scrollToPosition
    fun getItemRemoved() = itemRemoved
    fun getItemMoved() = itemMoved
    fun getItemRangeChanged() = itemRangeChanged
    fun getSearchState() = searchState
    fun getMessage() = message
    fun getSearchResults() = searchResults
    fun getErrorText() = errorText
    fun getProgressText() = progressText
    fun getResetRequest() = resetRequest
    fun getShowKeyboardRequest() = showKeyboardRequest
    fun getHideKeyboardRequest() = hideKeyboardRequest
    fun getPermissionDeniedEvent() = permissionDeniedEvent
    fun getSearchText() = searchText
    fun getLocationSelected() = locationSelected

    fun start() {
        searchState.value = if (homeSearch) State.STATE_HOME_SEARCH else State.STATE_DEFAULT
        if (query.isNotEmpty()) {
            searchText.value = query
            search(query)
            return
        }
        listItems.value = createLocationItems()
    }

    /**
     * The home location first, then the recent ones, as the location manager keeps them.
     */
    private fun createLocationItems(): MutableList<LocationListItem> {
        val locationManager = YoModel.locationManager
        val ids = ArrayList<String>()
        locationManager.resolveHomeId()?.let { ids.add(it) }
        for (id in locationManager.recentLocations) {
            if (id !in ids) ids.add(id)
        }
        return ids.mapNotNull { id ->
            val info = LocationInfoCollection.getOrNull(id) ?: return@mapNotNull null
            LocationListItem(id, info.formatTitle(), info.formatSubtitle())
        }.toMutableList()
    }

    fun onQueryChanged(text: String) {
        if (text == query) return
        query = text
        if (text.isEmpty()) {
            searchCount++
            searchState.value = State.STATE_DEFAULT
            listItems.value = createLocationItems()
            return
        }
        search(text)
    }

    private fun search(text: String) {
        // A term of one or two characters is too short to search for, unless it holds CJK
        // characters, where a single character can name a place.
        if (text.length < 3 && !app.util.StringUtils.containsCjk(text)) return
        val count = ++searchCount
        searchState.value = State.STATE_PROGRESS
        val language = Localizer.locale?.let { Localizer.getLanguageCode(it) }
        val url = LocationServer.composeLocationSearchUrl(YoServer.locationServerUrl, text, language, 20, "full_search")
        thread(name = "LocationSearch") {
            val result: Result<MutableList<LocationListItem>> = runCatching {
                val client = OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                client.newCall(Request.Builder().url(checkNotNull(url)).build()).execute().use { response ->
                    check(response.isSuccessful) { "Http error " + response.code }
                    parseResults(checkNotNull(response.body).string())
                }
            }
            TimeUtils.getBackgroundThread().post {
                // A newer query or a dispose drops the answer to an older one.
                if (disposed || count != searchCount) return@post
                onSearchFinished(text, result)
            }
        }
    }

    private fun parseResults(data: String): MutableList<LocationListItem> {
        return Json.parseToJsonElement(data).jsonArray.map {
            val item = it.jsonObject
            val value = item["value"]?.jsonPrimitive?.content ?: ""
            val commaIndex = value.indexOf(", ")
            LocationListItem(
                checkNotNull(item["geoname_id"]).jsonPrimitive.content,
                checkNotNull(item["name"]).jsonPrimitive.content,
                if (commaIndex == -1) null else value.substring(commaIndex + 2),
                isSearchResult = true
            )
        }.toMutableList()
    }

    private fun onSearchFinished(text: String, result: Result<MutableList<LocationListItem>>) {
        val items = result.getOrElse { e ->
            Log2.debug("LocationSearchPresenter", "search error: $e")
            errorText.value = Localizer.translate("Network error")
            return
        }
        if (items.isEmpty()) {
            message.value = Localizer.format("Nothing was found for \"{0}\"", text)
            searchState.value = State.STATE_NO_RESULTS
            return
        }
        listItems.value = items
        searchResults.value = items
    }

    /**
     * Downloads the place's info, adds it to the recent locations and selects it.
     */
    fun onSearchResultClick(locationId: String) {
        downloadTask?.cancel()
        searchState.value = State.STATE_PROGRESS
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(locationId))
        downloadTask = task
        task.onFinishSignal.addOnce {
            downloadTask = null
            if (disposed) return@addOnce
            val info = task.info
            if (!task.isSuccess || info == null) {
                errorText.value = Localizer.translate("Network error")
                return@addOnce
            }
            selectLocation(checkNotNull(info.id))
        }
        task.start()
    }

    fun onItemClick(item: LocationListItem) {
        selectLocation(item.locationId)
    }

    /**
     * Selects the place; in the home search, the place becomes the fixed home (in place of the
     * current location) and home is selected.
     */
    private fun selectLocation(locationId: String) {
        val locationManager = YoModel.locationManager
        if (homeSearch) {
            locationManager.isGeoLocationEnabled = false
            locationManager.selectHomeLocation(LocationInfoCollection.get(locationId))
        } else {
            if (locationId != locationManager.resolveHomeId()) {
                locationManager.addRecentAndPurgeOld(locationId)
            }
            locationManager.selectLocation(locationId, true)
        }
        locationManager.apply()
        hideKeyboardRequest.value = null
        locationSelected.dispatch(locationId)
    }

    /**
     * "Use current location", as the location properties' switch does it: the location permission
     * (asked where the user may still grant it, else the denied dialog), then geo location on, and
     * the location manager takes the device's fix as the home. Once the fix's place is known, home
     * is selected, and [onSelected] gets its id from locationSelected.
     */
    fun onCurrentLocationClick(onSelected: (String?) -> Unit) {
        if (!DeviceType.supportsLocation()) {
            onLocationEvent.value = IntentData(11)
            return
        }
        val checker = checkNotNull(permissionChecker)
        if (atLeastAndroid6 && !checker.hasPermission(PermissionType.LOCATION)) {
            if (checker.isPermanentlyDenied(PermissionType.LOCATION)) {
                permissionDeniedEvent.value = null
                return
            }
            val request = PermissionDialogState(arrayOf(PermissionType.LOCATION))
            request.callback = object : PermissionResultCallback() {
                override fun onResult(ts: IntArray) {
                    if (disposed) return
                    if (ts.isNotEmpty() && LocationPermissions.isGranted(ts)) onCurrentLocationClick(onSelected)
                    else permissionDeniedEvent.value = null
                }
            }
            onPermissionRequest.dispatch(request)
            return
        }
        val locationManager = YoModel.locationManager
        locationManager.isGeoLocationEnabled = true
        locationManager.apply()
        locationSelected.addOnce(onSelected)
        if (locationManager.lastGeoLocationId != null) {
            selectGeoHome()
            return
        }
        searchState.value = State.STATE_PROGRESS
        // added after the location manager's own listener, which makes the fix the home first
        locationManager.geoLocationMonitor.onLastGeoLocationChange.addOnce(onGeoLocationKnown)
    }

    private val onGeoLocationKnown: (Event2) -> Unit = { if (!disposed) selectGeoHome() }

    private fun selectGeoHome() {
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        hideKeyboardRequest.value = null
        locationSelected.dispatch(locationManager.resolveHomeId())
    }

    fun onItemAction(item: LocationListItem) {
        onItemClick(item)
    }

    fun onItemEdit(item: LocationListItem) {
        searchText.value = item.name
    }

    fun onItemMove(indexFrom: Int, indexTo: Int) {
        val items = listItems.value?.toMutableList() ?: return
        if (indexFrom !in items.indices || indexTo !in items.indices) return
        // the drag moves a row one place at a time: two recent rows swap among the recents too
        val locationManager = YoModel.locationManager
        val fromId = items[indexFrom].locationId
        val toId = items[indexTo].locationId
        if (!items[indexFrom].isSearchResult && locationManager.hasRecent(fromId) && locationManager.hasRecent(toId)) {
            locationManager.swapRecents(fromId, toId)
            locationManager.apply()
        }
        items.add(indexTo, items.removeAt(indexFrom))
        listItems.value = items
        itemMoved.value = intArrayOf(indexFrom, indexTo)
    }

    /**
     * A swiped recent location leaves the list and the recent locations; undoDelete puts it back.
     */
    fun onItemSwipe(position: Int) {
        val items = listItems.value?.toMutableList() ?: return
        if (position !in items.indices) return
        val item = items.removeAt(position)
        listItems.value = items
        if (!item.isSearchResult) {
            YoModel.locationManager.removeRecent(item.locationId)
            YoModel.locationManager.apply()
        }
        onItemDeleted?.invoke(position, item)
    }

    /**
     * The location card's menu (LocationMenuController's positions) for a row of the user's
     * locations: for home Change and Properties, for a recent one Delete, Properties and Set as
     * Home; a place found by the search has none.
     */
    fun getMenuItemIds(item: LocationListItem): List<Int> = when {
        item.isSearchResult -> emptyList()
        item.locationId == YoModel.locationManager.resolveHomeId() -> listOf(0, 2)
        else -> listOf(1, 2, 3)
    }

    /**
     * A choice from the location card's menu (LocationMenuController's positions) for the pressed
     * row: 0 turns the search to the home search, 1 deletes it as a swipe does, 2 opens its
     * properties, 3 makes it the fixed home location.
     */
    fun selectItem(menuIndex: Int, item: ContentItem) {
        val position = listItems.value?.indexOf(item) ?: return
        if (position < 0) return
        when (menuIndex) {
            0 -> {
                homeSearch = true
                searchState.value = State.STATE_HOME_SEARCH
            }
            1 -> onItemSwipe(position)
            2 -> onPropertiesRequest.dispatch(checkNotNull(listItems.value)[position].locationId)
            3 -> {
                val locationManager = YoModel.locationManager
                locationManager.isGeoLocationEnabled = false
                locationManager.fixedHomeId = checkNotNull(listItems.value)[position].locationId
                locationManager.apply()
                listItems.value = createLocationItems()
            }
        }
    }

    /** The properties screen's answer: a rename or another home shows in the list of the user's locations. */
    fun onPropertiesResult(result: ProfileState) {
        if ((result.isRenamed || result.isHomeChanged) && query.isEmpty()) listItems.value = createLocationItems()
    }

    fun undoDelete(position: Int, item: LocationListItem) {
        val items = listItems.value?.toMutableList() ?: return
        items.add(position.coerceIn(0, items.size), item)
        if (!item.isSearchResult) {
            // home heads the list: the place among the recents counts only the recent rows above it
            val recents = YoModel.locationManager.recentLocations
            YoModel.locationManager.addRecent(items.take(position).count { it.locationId in recents }, item.locationId)
            YoModel.locationManager.apply()
        }
        listItems.value = items
        scrollToPosition.value = position
    }

    fun onSearchClick() {
        showKeyboardRequest.value = null
    }

    fun onClearClick() {
        onQueryChanged("")
    }

    fun onVoiceClick() {
        hideKeyboardRequest.value = null
    }

    /** The error's Retry asks the server again for the query shown. */
    fun onRetryClick() {
        search(query)
    }

    fun onListScroll() {
        if (keyboardVisible) hideKeyboardRequest.value = null
    }

    fun onTouchOutside() {
        hideKeyboardRequest.value = null
    }

    /**
     * Back first leaves a running search for the location list; then the screen closes.
     */
    fun onBackPressed(): Boolean {
        if (query.isEmpty()) return false
        resetRequest.value = null
        onQueryChanged("")
        return true
    }

    fun openAppSettings() {
        val context = AppHolder.context
        val intent = DeviceUtils.getAppSettingsIntent(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun onResume() {
    }

    fun saveState(map: MutableMap<String, Any>) {
        map["query"] = query
        onSaveUiState.value = null
    }

    fun restoreState(map: Map<String, Any>) {
        query = map["query"] as? String ?: ""
    }

    fun onViewDestroyed() {
        onSaveUiState.value = null
    }

    fun dispose() {
        disposed = true
        downloadTask?.cancel()
        downloadTask = null
        YoModel.locationManager.geoLocationMonitor.onLastGeoLocationChange.remove(onGeoLocationKnown)
        locationSelected.removeAll()
    }
}
