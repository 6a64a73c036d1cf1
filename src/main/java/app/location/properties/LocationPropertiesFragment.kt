/*
 * Shows and edits the properties of one location: a weather block, a home "use current location"
 * switch, the landscape, the location ID, a season override, and the rename and set-as-home menu
 * actions. onCreate gets the view model and gives it a permission checker. onCreateContentView
 * inflates the layout and subscribes one handler to each view model event or signal. onViewCreated
 * hands the arguments to the view model, which then drives the screen through those handlers. User
 * actions go back to the view model, and a profile event ends the screen with a result intent.
 */
package app.location.properties

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import app.R
import app.base.BaseFragment
import app.compat.DeviceUtils
import app.core.BuildConfig
import app.core.Logger
import app.activity2.WeatherIntents
import app.activity2.PermissionType
import app.debug2.Localizer
import app.permission.LocationPermissions
import app.permission.ui.ActivityPermissionChecker
import app.permission.ui.PermissionUiController
import app.prompt.Log2
import app.dialog3.TextInputDialog
import app.services.AppServices
import app.flags.ControlState
import app.flags.MessageState
import app.flags.BooleanPair
import app.flags.ProfileState
import app.flags.LocationPropertiesViewModel
import app.permission.PermissionDialogState
import ui.ViewUtils
import yo.lib.mp.model.YoModel
import common.IntentData

import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.view.YoSwitch

class LocationPropertiesFragment : BaseFragment() {
    private lateinit var viewModel: LocationPropertiesViewModel
    private lateinit var rootView: ViewGroup
    /**
     * Created with the fragment itself; onRequestPermissionsResult routes a result here only when
     * this helper holds a callback for that request code.
     */
    private val permissionHelper = PermissionUiController(this)
    /**
     * Holds only the rename dialog, so onStop can dismiss it; its onDismiss handler resets this to
     * null.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Rebuilt on every renameEnabled change: false hides the caption and removes any child in
     * weather_container; true puts a new WeatherPropertiesFragment there through replace, so at
     * most one child occupies the container.
     */
    private fun updateWeatherSection() {
        // The cast throws if renameEnabled has no value yet.
        val show = viewModel.renameEnabled.value as Boolean
        val textView = rootView.findViewById<TextView>(R.id.weather_caption)
        ViewUtils.setVisible(textView, show)
        if (!show) {
            val existingFragment = childFragmentManager.findFragmentById(R.id.weather_container)
            if (existingFragment != null) {
                childFragmentManager.beginTransaction().remove(existingFragment).commit()
            }
            return
        }
        textView.text = Localizer.translate("Weather")
        val fragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
        // Assigns this fragment's own arguments bundle to the child, replacing any bundle
        // newInstance set.
        fragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(R.id.weather_container, fragment).commit()
    }

    private fun updateHomeSection() {
        // Runs only from the stateEvent subscription; checkNotNull throws IllegalStateException if
        // the event carries no value.
        val state = checkNotNull(viewModel.stateEvent.value) as ControlState
        Log2.debug(logTag, "updateHomeSection: $state")
        val sectionView = rootView.findViewById<View>(R.id.home_properties)
        ViewUtils.setVisible(sectionView, state.isVisible)
        if (!state.isVisible) {
            return
        }
        sectionView.findViewById<ImageView>(R.id.image_home)
            .setImageResource(if (state.isChecked) R.drawable.ic_home_current else R.drawable.ic_home_fixed)
        val switchView = sectionView.findViewById<YoSwitch>(R.id.use_current)
        switchView.text = Localizer.translate("Use current location")
        // The listener is detached before isChecked is set so the programmatic change does not
        // call onUseCurrentLocation and echo the state back to the view model; it is reattached
        // afterwards.
        switchView.setOnCheckedChangeListener(null as CompoundButton.OnCheckedChangeListener?)
        switchView.isChecked = state.isChecked
        switchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onUseCurrentLocation(isChecked)
        }
        sectionView.findViewById<TextView>(R.id.home_location_name).text = state.label
    }

    private fun updateLandscapeSection(landscapeName: String?) {
        rootView.findViewById<TextView>(R.id.landscape_title).text = Localizer.translate("Landscape")
        rootView.findViewById<TextView>(R.id.landscape_name).text = landscapeName
        rootView.findViewById<View>(R.id.landscape_section).setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    /**
     * A null ID hides the whole block; otherwise the ID is shown after LocationId.stripGn.
     */
    private fun updateLocationIdSection(locationId: String?) {
        val visible = locationId != null
        val sectionView = rootView.findViewById<View>(R.id.locationIdBlock)
        ViewUtils.setVisible(sectionView, visible)
        if (!visible) {
            return
        }
        val id = requireNotNull(locationId)
        rootView.findViewById<TextView>(R.id.location_id_title).text = Localizer.translate("Location ID")
        rootView.findViewById<TextView>(R.id.location_id).apply {
            text = LocationId.stripGn(id)
            ViewUtils.setVisible(this, visible)
        }
    }

    private fun updateSeasonSection(state: MessageState) {
        // Visibility depends only on the build flag; texts, listeners and switch state are still
        // bound when the section is gone.
        rootView.findViewById<View>(R.id.season_section).visibility = if (BuildConfig.showSeasonOverride) View.VISIBLE else View.GONE
        val titleView = rootView.findViewById<TextView>(R.id.override_season_title)
        titleView.text = Localizer.translate("Override current season")
        titleView.setOnClickListener {
            viewModel.onSeasonPickerClick()
        }
        val valueView = rootView.findViewById<TextView>(R.id.season_name)
        valueView.setOnClickListener {
            viewModel.onSeasonListClick()
        }
        valueView.text = state.text
        val switchView = rootView.findViewById<SwitchCompat>(R.id.override_season)
        // Same detach, set, reattach order as the home switch, so binding state does not trigger
        // onSeasonEnabledChanged.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = state.isVisible
        switchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onSeasonEnabledChanged(isChecked)
        }
        // state.isVisible drives both the switch and whether the title and value rows accept
        // clicks.
        setSeasonControlsEnabled(state.isVisible)
    }

    private fun handleActionEvent(event: IntentData) {
        // Code 11 opens the system location settings and code 12 starts the landscape picker; any
        // other code is ignored.
        when (event.code) {
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }
            12 -> launchLandscapeSelection()
        }
    }

    private fun handlePermissionRequest(state: PermissionDialogState) {
        when {
            // Only the first requested type is examined: LOCATION expands to the platform
            // permissions from LocationPermissions, and any other type throws Error.
            state.permissions[0] == PermissionType.LOCATION -> {
                val permissions = LocationPermissions.requiredPermissions()
                // A LOCATION request without a callback throws IllegalStateException.
                val rationale = state.callback ?: throw IllegalStateException("Required value was null.")
                permissionHelper.requestPermissionsWithCallback(state.requestCode, permissions, rationale)
            }
            else -> throw Error("Unsupported permission ${state.permissions[0]}")
        }
    }

    private fun finishWithResult(profile: ProfileState) {
        val data = Intent().apply {
            putExtra("extra_location_id", profile.id)
            putExtra("exta_location_changed", profile.isHomeChanged)
            putExtra("extra_location_renamed", profile.isRenamed)
        }
        Log2.debug(logTag, "onResult: $profile")
        // -1 is Activity.RESULT_OK, so the caller receives the ID plus the home-changed and
        // renamed flags as a successful result.
        finishWithResult(-1, data)
    }

    private fun launchLandscapeSelection() {
        // Request code 12 pairs with the branch in onActivityResult; checkNotNull throws if the
        // location manager cannot resolve the ID.
        startActivityForResult(WeatherIntents.pickLandscape(checkNotNull(YoModel.locationManager.resolveId(viewModel.locationId))), 12)
    }

    private fun setSeasonControlsEnabled(enabled: Boolean) {
        rootView.findViewById<TextView>(R.id.override_season_title).isEnabled = enabled
        rootView.findViewById<TextView>(R.id.season_name).isEnabled = enabled
    }

    private fun showLocationAccessRestrictedDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localizer.translate("Location access restricted for YoWindow.") + " " + Localizer.translate("Enable location access in YoWindow system settings."))
        builder.setPositiveButton(Localizer.format("Open {0}", getString(R.string.app_name))) { _, _ ->
            startActivity(DeviceUtils.getAppSettingsIntent(requireContext()))
        }
        builder.create().show()
    }

    private fun showRenameDialog(title: String?) {
        val dialog = TextInputDialog(requireActivity())
        // Clearing the reference on dismiss keeps onStop from dismissing a dialog that is already
        // closed.
        dialog.onDismiss = {
            alertDialog = null
        }
        dialog.onConfirm = { text ->
            viewModel.onRenamed(text)
        }
        // createDialog may return null, in which case nothing is shown and alertDialog stays null.
        alertDialog = dialog.createDialog(
            Localizer.translate("Rename"),
            Localizer.translate("Name"),
            title,
            InputType.TYPE_CLASS_TEXT
        )?.also { it.show() }
    }

    private fun showOverrideSeasonDialog(locationName: String?) {
        val title = Localizer.translate("Warning").uppercase()
        val message = Localizer.format("Do you really want to override the season for {0}?", locationName ?: "")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ ->
            viewModel.onSeasonPickerOpen()
        }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, _ ->
            dialog.cancel()
        }
        // Cancelling unchecks the season switch; its listener is attached at this point, so this
        // also reports onSeasonEnabledChanged(false) to the view model.
        builder.setOnCancelListener {
            seasonSwitch().setChecked(false)
        }
        builder.create().show()
    }

    private fun seasonSwitch(): SwitchCompat = rootView.findViewById(R.id.override_season)

    private fun showSeasonPicker(selectedSeason: Int) {
        // Position i in the list is season SEASONS[i], so the `which` passed to onSeasonSelected
        // is an index in SEASONS order; the list length comes from SEASON_NAMES, so SEASONS needs
        // at least that many entries.
        val items = Array(SeasonMap.SEASON_NAMES.size) { index ->
            Localizer.translate(SeasonMap.SEASON_NAMES[SeasonMap.SEASONS[index]] ?: "")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Override current season"))
        // selectedSeason is the pre-checked position; the dialog is closed before the choice is
        // forwarded.
        builder.setSingleChoiceItems(items, selectedSeason) { dialog, which ->
            dialog.dismiss()
            viewModel.onSeasonSelected(which)
        }
        builder.setOnCancelListener {
            seasonSwitch().setChecked(false)
        }
        builder.create().show()
    }

    /**
     * Always returns true, so every back press, including the toolbar's up arrow, is consumed and
     * left to the view model.
     */
    override fun handlesBackPress(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    override fun onCreateContentView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = layoutInflater.inflate(R.layout.location_properties, container, false) as ViewGroup
        val hostActivity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        hostActivity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { handlesBackPress() }
        hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Handlers are added each time the view is created; most ignore null payloads, but debugId
        // passes null through so the ID block can hide itself.
        viewModel.titleEvent.addFunction { s -> setActivityTitle(s) }
        viewModel.stateEvent.addFunction { updateHomeSection() }
        viewModel.intentSignal.addFunction { e -> if (e != null) handleActionEvent(e) }
        viewModel.errorSignal.addFunction(ToastCallback(hostActivity))
        viewModel.permissionSignal.addFunction { e -> if (e != null) handlePermissionRequest(e) }
        viewModel.dialogSignal.addFunction { showLocationAccessRestrictedDialog() }
        viewModel.profileEvent.addFunction { e -> if (e != null) finishWithResult(e) }
        // Invalidating the menu makes onCreateOptionsMenu run again and re-read the rename and
        // set-as-home flags.
        viewModel.footerStateEvent.addFunction { invalidateMenu() }
        viewModel.renameSignal.addFunction { e -> if (e != null) showRenameDialog(e) }
        viewModel.subtitleEvent.addFunction { e -> if (e != null) updateLandscapeSection(e) }
        viewModel.seasonState.addFunction { e -> if (e != null) updateSeasonSection(e) }
        viewModel.seasonSignal.addFunction { e -> if (e != null) showSeasonPicker(e) }
        viewModel.titleSignal.addFunction { e -> if (e != null) showOverrideSeasonDialog(e) }
        viewModel.renameEnabled.addFunction { updateWeatherSection() }
        viewModel.debugId.addFunction { e -> updateLocationIdSection(e) }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        when {
            requestCode == 12 -> {
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // With null data or no selectedLandscapeId extra, the elvis return leaves the
                    // method before super.onActivityResult runs.
                    viewModel.onLandscapeSelected(data?.getStringExtra("selectedLandscapeId") ?: return)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LocationPropertiesViewModel::class.java)
        // onCreate runs before onCreateContentView, so the checker is in place before any view
        // model signal reaches a handler.
        viewModel.permissionChecker = ActivityPermissionChecker(requireActivity(), AppServices.permissionChecker)
        optionsMenuEnabled = true
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Clearing first keeps repeated calls from inflating duplicate items.
        menu.clear()
        // The primary flag controls the Rename item, the secondary flag the Set as Home item; the
        // cast throws if the event has no value.
        val renameAndSetHome = viewModel.footerStateEvent.value as BooleanPair
        menuInflater.inflate(R.menu.location_properties, menu)
        menu.findItem(R.id.action_rename).apply {
            title = Localizer.translate("Rename")
            isVisible = renameAndSetHome.getPrimary()
        }
        menu.findItem(R.id.action_make_home).apply {
            title = Localizer.translate("Set as Home")
            isVisible = renameAndSetHome.getSecondary()
        }
    }

    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_make_home -> {
                viewModel.onMakeHomeClick()
                return true
            }
            item.itemId == R.id.action_rename -> {
                viewModel.onRenameClick()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request codes the helper does not know are passed to the base class unchanged.
        if (permissionHelper.hasRequestCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onStop() {
        // Dismissing here keeps the rename dialog from outliving the visible fragment.
        alertDialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Shown or hidden only by the build flag.
        rootView.findViewById<View>(R.id.advanced_section).visibility = if (BuildConfig.showAdvanced) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advanced_title)
            .text = Localizer.translate("Advanced")
        // Without an arguments bundle the view model never receives onViewCreated, so none of the
        // argument-driven sections are filled.
        arguments?.let { bundle ->
            viewModel.onViewCreated(LocationPropertiesArgs.fromBundle(bundle))
        }
    }

    init {
        // Sets the tag used by this fragment's Log2 and Logger calls.
        logTag = "LocationPropertiesFragment"
    }
}
