/*
 * Runs a location search screen: it inflates either a default layout or one named in its
 * arguments, forwards every signal from LocationSearchView into the LocationSearchPresenter held
 * in `model`, and observes the presenter's outputs to update the view, show snackbars and dialogs,
 * start the properties screen and request location permission. The call order matters: onCreate
 * gives the presenter its permission checker and its modes from the arguments. onViewCreated sizes
 * the view, binds both directions, restores saved state and only then starts the presenter.
 * onDestroyView disposes the presenter and clears listeners. A touch listener on the root view and
 * configuration-change handling close or reopen the search when the user taps outside it or
 * rotates the device.
 */
package app.locationsearch

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import app.R
import app.base.BaseFragment
import app.compat.ActivityIntents
import app.compat.DeviceUtils
import app.compat.DisplayUtil
import app.compat.getRequiredString
import app.compat.bundleToMap
import app.compat.putMapIntoBundle
import app.core.CrashReporter
import app.core.Logger
import app.debug2.Localizer
import app.flags.ProfileState
import app.location.properties.LocationPropertiesActivity
import app.permission.LocationPermissions
import app.permission.ui.ActivityPermissionChecker
import app.permission.ui.PermissionUiController
import app.prompt.Log2
import app.services.AppServices
import common.IntentData
import com.google.android.material.snackbar.Snackbar
import settings.AppSettings.DeviceType
import rs.lib.mp.event.Signal
import rs.lib.mp.event.asListener
import searchitems.LocationItemTouchCallback
import searchmodel.LocationListItem
import searchmodel.LocationSearchPresenter
import ui.ViewAnimator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView

class LocationSearchFragment : BaseFragment() {
    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * Shared by the touch listener: onTouch fills it through getGlobalVisibleRect, and isEdgeTouch
     * then reads its bottom, so isEdgeTouch depends on onTouch having run first on the same event.
     */
    private val visibleRect = Rect()
    private var itemTouchCallback: LocationItemTouchCallback? = null
    private lateinit var rootView: View
    /**
     * Looked up from rootView on every access, so it can only be read after onCreateContentView
     * has assigned rootView.
     */
    val searchView: LocationSearchView
        get() = rootView.findViewById(R.id.search_view_root)
    private val locationManager: LocationManager
        get() = YoModel.locationManager
    /**
     * Returns 0 when there are no arguments or the key is absent; onCreateContentView treats any
     * value that is not positive as a request for the default layout.
     */
    private val customLayout: Int
        get() {
            val customLayout = arguments?.getInt(CUSTOM_LAYOUT, 0)
            return customLayout ?: 0
        }
    /**
     * Built once per fragment instance and given API-level flags: M is API 23 and R is API 30.
     */
    val model = LocationSearchPresenter().apply {
        setAtLeastAndroid6(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        setAtLeastAndroid11(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    }
    /**
     * Dispatched when a phone rotates into portrait; its listeners are removed in onDestroyView.
     */
    val reopenEvent = Signal<Any?>()
    private var snackbar: Snackbar? = null
    val locationMenu = LocationMenuController()
    private val permissionHelper = PermissionUiController(this)
    /**
     * Follows the view's keyboard signal and is written to UiOptions whenever the presenter fires
     * onSaveUiState, so the keyboard state survives into the next search session.
     */
    private var keyboardVisible = false
    /**
     * Written on each ACTION_DOWN handled by the touch listener and on each configuration change;
     * onConfigurationChanged compares against it to detect a real rotation.
     */
    private var lastOrientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var initialOrientation = 0

    private val touchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Returns true when the search view has any visible area on screen, not whether the
            // touch lies inside it; the call also fills visibleRect.
            val isInsideSearchView = searchView.getGlobalVisibleRect(visibleRect)
            var handled = false
            // Only ACTION_DOWN is considered, so the later events of the same gesture return false
            // and pass through.
            if (isInsideSearchView && (motionEvent.action == MotionEvent.ACTION_DOWN)) {
                lastOrientation = resources.configuration.orientation
                val isLandscape = lastOrientation == Configuration.ORIENTATION_LANDSCAPE
                // A touch counts as outside when it lands below the search view away from the side
                // edges, or when any touch on the root reaches here on a landscape tablet or a TV.
                if (isEdgeTouch(motionEvent)) {
                    handled = true
                } else {
                    val deviceInfo = DeviceType
                    handled = (deviceInfo.isTablet() && isLandscape) || deviceInfo.isTv()
                }
                // Consuming the touch and telling the presenter go together, so an unhandled touch
                // leaves the search open.
                if (handled) {
                    model.onTouchOutside()
                }
            }
            return handled
        }

        private fun isEdgeTouch(motionEvent: MotionEvent): Boolean {
            // Below Android 10 (API 29) any touch below the visible bottom of the search view
            // counts, with no check of the side edges.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && motionEvent.rawY > visibleRect.bottom) {
                return true
            }

            // For example, at a density of 3 the 48dp threshold becomes 144 pixels.
            val edgeThreshold = DisplayUtil.dpToPx(requireActivity(), 48)
            val deviceUtils = DeviceUtils
            val screenSize = deviceUtils.getRealScreenSize(checkNotNull(activity))
            // True when the touch is within the threshold of the left or the right edge of the
            // real screen size.
            val notInEdge =
                motionEvent.rawX < edgeThreshold || motionEvent.rawX > screenSize.x - edgeThreshold
            val betweenWindowBottomEDges = motionEvent.rawY > visibleRect.bottom
            // Example: on a 1080-pixel-wide screen with a 144-pixel threshold, a touch below the
            // view at x=100 gives false, while one at x=500 gives true.
            return betweenWindowBottomEDges && !notInEdge
        }
    }

    override fun onCreateContentView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log2.debug(logTag, "doCreateView")
        // newPickerInstance sets a positive custom layout; newInstance sets none, so it falls back
        // to location_search_fragment.
        rootView = inflater.inflate(
            customLayout.takeIf { it > 0 } ?: R.layout.location_search_fragment,
            container,
            false
        )
        return rootView
    }

    private fun isGdprEnabled(): Boolean {
        return arguments?.getBoolean(GDPR_REQUIRED) ?: false
    }

    private fun isInitialHomeSearch(): Boolean {
        return arguments?.getBoolean(INITIAL_HOME_SEARCH) ?: false
    }

    private fun isPickerMode(): Boolean {
        return arguments?.getBoolean(IS_PICKER_MODE) ?: false
    }

    private fun scrollTo(position: Int) {
        searchView.scrollToPosition(position)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        val orientation = resources.configuration.orientation
        // Phones only: the orientation is compared with the last stored one, so repeated
        // configuration changes with the same orientation do nothing beyond the super call.
        if (!isTablet && lastOrientation != orientation) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                // A phone turned to landscape gets the same fixed 420dp width that onViewCreated
                // gives tablets and landscape starts.
                layoutParams.width = DisplayUtil.dpToPx(requireContext(), 420)
                searchView.setLayoutParams(layoutParams)
            }
            onOrientationChanged(orientation)
        }
        lastOrientation = orientation
    }

    private fun onOrientationChanged(newOrientation: Int) {
        // Only portrait reopens the search; landscape and undefined do nothing, and any other
        // value falls through because this `when` is used as a statement.
        when (newOrientation) {
            Configuration.ORIENTATION_LANDSCAPE,
            Configuration.ORIENTATION_UNDEFINED -> Unit
            Configuration.ORIENTATION_PORTRAIT -> reopenCurrentSearchState(newOrientation)
        }
    }

    private fun reopenCurrentSearchState(orientation: Int) {
        Logger.log(
            logTag,
            "onOrientationChangedTo: $orientation reopening search"
        )
        reopenEvent.dispatch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the host activity, which is attached by onCreate; the presenter's modes come from
        // the fragment arguments and default to false when they are missing.
        model.setPermissionChecker(
            ActivityPermissionChecker(
                requireActivity(),
                AppServices.permissionChecker
            )
        )
        Log2.debug(logTag, "onCreate: isInitialHomeSearch=" + isInitialHomeSearch())
        model.setInitialHomeSearch(isInitialHomeSearch())
        model.setPickerMode(isPickerMode())
    }

    override fun onDestroyView() {
        Log2.debug(logTag, "onDestroyView")
        // The presenter is notified and disposed before the view is cleared, so its outputs stop
        // before the view they would update is torn down.
        model.onViewDestroyed()
        model.dispose()
        locationMenu.dismiss()
        rootView.setOnTouchListener(null)
        searchView.clearAll()
        reopenEvent.removeAll()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        model.onResume()
    }

    override fun onStop() {
        // Dismissing here also fires the snackbar callback, which nulls the field as well; the
        // pending delete's Undo can no longer be tapped after stop.
        snackbar?.dismiss()
        snackbar = null
        locationMenu.clearSelection()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log2.debug(logTag, "onViewCreated")
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        initialOrientation = resources.configuration.orientation
        val orientation = initialOrientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        // Tablets and screens that start in landscape get a fixed 420dp search width; phones
        // starting in portrait keep the layout's width.
        if (isTablet || isLandscape) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DisplayUtil.dpToPx(requireContext(), 420)
            searchView.setLayoutParams(layoutParams)
        }
        // Both binding steps run before restoreState and start, so whatever the presenter
        // publishes during those calls already has a listener.
        rootView.setOnTouchListener(touchListener)
        bindViews()
        bindModelObservers()
        // The keyboard state saved by the previous session through onSaveUiState decides whether
        // the keyboard opens on entry.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        model.setKeyboardVisible(keyboardVisible)
        if (savedInstanceState != null) {
            model.restoreState(savedInstanceState.bundleToMap())
        }
        model.start()
        searchView.setActive(true)
        if (keyboardVisible) {
            searchView.showKeyboard()
        }

        // Runs after start, so this state replaces whatever the presenter set when home search
        // begins with geolocation turned off.
        if (isInitialHomeSearch() && !locationManager.isGeoLocationEnabled) {
            searchView.setState(LocationSearchPresenter.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }

        rootView.visibility = View.VISIBLE
        // The suggestions area is expanded over 300 ms each time the view is created.
        val suggestionsSection = findSuggestionsSection()
        val suggestionsViewAnimator = ViewAnimator(suggestionsSection)
        suggestionsViewAnimator.expandDuration = 300L
        suggestionsViewAnimator.expand()
    }

    private fun findSuggestionsSection() = rootView.findViewById<View>(R.id.suggestions_section)

    private fun openPermissionDialog() {
        // The positive button hands control to the presenter to open the app settings; dismissing
        // the dialog does nothing else.
        val dialogBuilder = AlertDialog.Builder(activity)
        val message = Localizer.translate("YoWindow was denied location access.") +
                " " +
                Localizer.translate("Enable location access in YoWindow system settings.")

        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(Localizer.format("Open {0}", Localizer.optionsLabel)) { _: DialogInterface, _: Int ->
            model.openAppSettings()
        }
        dialogBuilder.create().show()
    }

    private fun handleLocationEvent(event: IntentData) {
        // Only events with code 11 are handled, by opening the system location settings; any other
        // code is ignored.
        if (event.code == 11) {
            val deviceUtils = DeviceUtils
            deviceUtils.openLocationSettings(requireActivity())
        }
    }

    private fun openProperties(locationId: String) {
        val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
            .putExtra("extra_location_id", locationId)
            .putExtra("extra_is_home", locationId == locationManager.resolveHomeId())
        startActivityForResult(intent, PROPERTIES_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing result intent or extras ends the method, so the presenter is only told about a
        // properties result that returned RESULT_OK with extras.
        val extras = data?.extras ?: return
        if (requestCode == PROPERTIES_REQUEST_CODE && resultCode == Activity.RESULT_OK) model.onPropertiesResult(readLocationArgs(extras))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes registered through the permission controller are routed to it; any
        // other code goes to the default handling.
        if (permissionHelper.hasRequestCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun handlesBackPress(): Boolean {
        return model.onBackPressed()
    }

    /**
     * Back, from the search's back arrow or the system's: leaves the query first, else closes the
     * search, which its host put on its back stack.
     */
    fun back() {
        // Pops the back stack only when the presenter did not consume the back press.
        if (!model.onBackPressed()) parentFragmentManager.popBackStack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter writes its state into an insertion-ordered map that is copied into the
        // bundle; onViewCreated turns it back into a map for restoreState.
        val map = LinkedHashMap<String, Any>()
        model.saveState(map)
        putMapIntoBundle(map, outState)
    }

    /**
     * The item leaves the view at once, and Undo hands the same position and item back to the
     * presenter; any earlier snackbar is dismissed first, so only one delete can be undone at a
     * time.
     */
    private fun showSnackbar(position: Int, item: LocationListItem) {
        // cancel previous snackbar if any
        val previousVisible = snackbar != null
        snackbar?.dismiss()
        snackbar = null
        Log2.debug(logTag, "showSnackbar: ${item.name}, previous visible $previousVisible")
        searchView.removeItem(position)
        // Read before hiding and assigned after, so the stored flag keeps the state from before
        // the delete even if hiding updates it through the keyboard signal.
        val wasKeyboardVisible = searchView.getKeyboardVisible().value as Boolean
        searchView.hideKeyboard(true)
        keyboardVisible = wasKeyboardVisible
        val callback = object : Snackbar.Callback() {
            var handled = false
            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                // DISMISS_EVENT_ACTION means the user tapped Undo; timeouts, swipes and manual
                // dismissals arrive with other event codes.
                val cancelled = event == Snackbar.Callback.DISMISS_EVENT_ACTION
                Log2.debug(logTag, "showSnackbar: dismiss for ${item.name}, cancelled $cancelled, event=$event")
                snackbar = null
                if (cancelled) return
                if (handled) return
                handled = true
            }

            override fun onShown(snackbar: Snackbar) {
                Log2.debug(logTag, "showSnackbar: shown ${item.name}")
                // Also set from onShown, so the field points at the snackbar that is actually on
                // screen.
                this@LocationSearchFragment.snackbar = snackbar
            }
        }
        snackbar = Snackbar
            .make(searchView, Localizer.translate("Delete"), Snackbar.LENGTH_SHORT)
            .setAction(Localizer.translate("Undo")) { model.undoDelete(position, item) }
            .addCallback(callback)
            .apply { show() }
    }

    private fun bindViews() {
        searchView.setPersonalizedAdsEnabled(isGdprEnabled())
        // Guarded so the view is initialised only once even though bindViews runs on every view
        // creation.
        if (!searchView.isInitialized()) searchView.initialize()
        searchView.getKeyboardVisible().add {
            if (it != null) keyboardVisible = it
        }
        searchView.onSearchClick.addListener(asListener { model.onSearchClick() })
        searchView.backSignal.add { back() }
        searchView.queryChanged.add { if (it != null) model.onQueryChanged(it) }
        searchView.clearClicked.add { model.onClearClick() }
        searchView.voiceClicked.add { model.onVoiceClick() }
        searchView.retryClicked.add { model.onRetryClick() }
        // A current-location click opens with a null item, unlike a search-result click.
        searchView.currentLocationClicked.add { model.onCurrentLocationClick(ItemOpenListener(this, null)) }

        val voiceEnabled = ActivityIntents.isSpeechRecognitionAvailable(requireActivity())
        searchView.getSearchViewItemCallback().onItemClick.add {
            model.onItemClick(it as LocationListItem)
        }
        searchView.getSearchViewItemCallback().onSearchResultClick.add {
            // The one-shot listener is added before onSearchResultClick, so a selection dispatched
            // during that call is caught; a null item throws instead.
            if (it == null) throw IllegalStateException("Required value was null.")
            model.getLocationSelected().addOnce(ItemOpenListener(this, it))
            model.onSearchResultClick(it.locationId)
        }

        searchView.getSearchViewItemCallback().onItemAction.add {
            if (it != null) model.onItemAction(it)
        }
        searchView.getSearchViewItemCallback().onItemEdit.add {
            if (it != null) model.onItemEdit(it)
        }
        searchView.getSearchViewItemCallback().onItemPress.add {
            val itemIds = model.getMenuItemIds(checkNotNull(it).item as LocationListItem)
            // The long-press menu opens only when the presenter returns at least one menu id for
            // the pressed item.
            if (itemIds.isNotEmpty()) ItemIdsCallback(this, it).invoke(itemIds)
        }
        searchView.onListScroll.add { model.onListScroll() }

        searchView.setVoiceEnabled(voiceEnabled)

        val itemCallback = LocationItemTouchCallback()
        itemTouchCallback = itemCallback
        val touchHelper = ItemTouchHelper(itemCallback)
        itemTouchHelper = touchHelper

        itemCallback.apply {
            setOnMove { indexFrom, indexTo -> model.onItemMove(indexFrom, indexTo) }
            setOnSwipe { position ->
                val currentList = checkNotNull(model.getListItems().value)
                Log2.debug(logTag, "onItemSwipe: list items=${model.getListItems().value}")
                // A swipe position past the end of the presenter's list records the search state
                // and both item counts with the crash reporter; the swipe is still passed on.
                if (position > (currentList.size - 1)) {
                    CrashReporter.setIntKey("searchState", checkNotNull(model.getSearchState().value).ordinal)
                    CrashReporter.setIntKey("searchViewItemsCount", searchView.getItemCount())
                    CrashReporter.setIntKey("listItemCount", checkNotNull(model.getListItems().value).size)
                }
                model.onItemSwipe(position)
            }
        }

        searchView.setItemTouchHelper(touchHelper)
    }

    private fun bindModelObservers() {
        // Every presenter output that has a non-null guard ignores null values; the error,
        // progress, reset, keyboard and permission-denied outputs run on every emission.
        model.onSaveUiState.observe {
            UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible
        }

        model.getListItems().observe {
            if (it != null) searchView.showItems(it.toMutableList())
        }

        model.getItemChanged().observe {
            if (it != null) searchView.changeItem(it)
        }

        model.getScrollToPosition().observe {
            if (it != null) scrollTo(it)
        }

        model.getItemRemoved().observe { if (it != null) searchView.removeItem(it) }
        model.getItemMoved().observe { if (it != null) searchView.moveItem(it[0], it[1]) }
        model.getItemRangeChanged().observe { if (it != null) searchView.notifyItemRangeChanged(it[0], it[1]) }
        model.getSearchState().observe {
            if (it != null) searchView.setState(it)
        }

        model.getMessage().observe {
            if (it != null) searchView.showNoResults(it)
        }

        model.getSearchResults().observe { items ->
            searchView.setState(LocationSearchPresenter.State.STATE_DEFAULT)
            if (items != null) {
                searchView.showItems(items)
            }
        }

        model.getErrorText().observe { searchView.showError(it) }
        model.getProgressText().observe { searchView.setProgressText(it) }
        model.getResetRequest().observe { searchView.reset() }
        model.getShowKeyboardRequest().observe { searchView.showKeyboard() }
        model.getHideKeyboardRequest().observe { searchView.hideKeyboard(true) }
        model.onLocationEvent.observe { if (it != null) handleLocationEvent(it) }
        model.getPermissionDeniedEvent().observe { openPermissionDialog() }
        model.getSearchText().observe { if (it != null) searchView.setText(it) }
        // Deletions reported by the presenter go through showSnackbar, which offers an undo.
        model.setOnItemDeleted { index, item -> showSnackbar(index, item) }
        model.onPropertiesRequest.add { openProperties(it) }
        model.onPermissionRequest.add {
            // Location permissions are requested with code 2, and the request must carry a
            // callback, or checkNotNull throws.
            permissionHelper.requestPermissionsWithCallback(PERMISSIONS_REQUEST_CODE, LocationPermissions.requiredPermissions(), checkNotNull(it.callback))
        }
    }

    companion object Factory {
        private const val INITIAL_HOME_SEARCH = "initial_home_search"
        private const val GDPR_REQUIRED = "gdpr_enabled"
        private const val CUSTOM_LAYOUT = "custom_layout"
        private const val IS_PICKER_MODE = "is_picker_mode"
        private const val PROPERTIES_REQUEST_CODE = 1
        private const val PERMISSIONS_REQUEST_CODE = 2
        /**
         * The location id is required by getRequiredString; both flags default to false when their
         * keys are missing.
         */
        fun readLocationArgs(bundle: Bundle): ProfileState {
            val args = ProfileState()
            args.id = bundle.getRequiredString("extra_location_id")
            args.isHomeChanged = bundle.getBoolean("exta_location_changed", false)
            args.isRenamed = bundle.getBoolean("extra_location_renamed", false)
            return args
        }

        /**
         * Normal search mode uses the default layout; picker mode is left unset and so reads as
         * false.
         */
        fun newInstance(initialHomeSearch: Boolean, gdprRequired: Boolean): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean(INITIAL_HOME_SEARCH, initialHomeSearch)
            args.putBoolean(GDPR_REQUIRED, gdprRequired)
            return LocationSearchFragment().apply {
                arguments = args
            }
        }

        /**
         * Picker mode pairs the picker flag with its own layout; the home-search and
         * personalised-ads flags stay false.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean(IS_PICKER_MODE, true)
            args.putInt(CUSTOM_LAYOUT, R.layout.location_picker_fragment)
            return LocationSearchFragment().apply {
                arguments = args
            }
        }
    }
}
