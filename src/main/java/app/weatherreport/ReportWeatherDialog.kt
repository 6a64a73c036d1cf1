/*
 * Shows a dialog in which the user picks the weather they see outside, how long it should be kept,
 * and whether a report button stays visible, then sends it. Picking a tile stores the choice at
 * once in WeatherManager.userWeather with the chosen keep interval; picking the same tile again
 * clears that weather and cancels ReportWeatherWorker. Send builds a ReportWeatherRequest from the
 * selected tile, the interval and either the geolocation or the home location, and enqueues it.
 * The state lives in selectedIndex and selectedIntervalIndex, which keep their values when
 * buildContent rebuilds the views on an orientation change.
 */
package app.weatherreport

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.base.BaseDialogFragment
import app.core.AnalyticsFacade
import app.debug2.Localizer
import app.prompt.Log2
import app.core.TimeUtils
import app.weather.list.WeatherTypeAdapter
import app.weather.list.WeatherTypeItem
import geo.SunPositionCalculator
import weatherreport.ReportWeatherRequest
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

private const val TAG = "ReportWeatherDialogFragment"

class ReportWeatherDialog : BaseDialogFragment() {
    private lateinit var rootView: ViewGroup
    private var orientation = Configuration.ORIENTATION_UNDEFINED
    var dismissListener: DialogInterface.OnDismissListener? = null
    private val sunPositionCalculator = SunPositionCalculator()
    private var selectionChanged = false
    /**
     * The position of each item in this list is the value held in selectedIndex.
     */
    private val items = mutableListOf(
        WeatherTypeItem("rain"),
        WeatherTypeItem("overcast"),
        WeatherTypeItem("partlyCloudy"),
        WeatherTypeItem("clear"),
        WeatherTypeItem("thunderstorm").apply {
            highlightedIconResId = R.drawable.weather_icons_large_15
        },
        WeatherTypeItem("snow"))
    /**
     * Parallel to intervalsMs: the same index gives the label and its length, e.g. index 0 is "15
     * m" and 15 * 60 * 1000 = 900000 ms.
     */
    private val intervalLabels = arrayOf("15 " + Localizer.translate("m"), "30 " + Localizer.translate("m"), "1 " + Localizer.translate("h"))
    private val intervalsMs = arrayOf(15 * 60 * 1000L, 30 * 60 * 1000L, 60 * 60 * 1000L)
    /**
     * -1 means no tile is selected.
     */
    private var selectedIndex = -1
    private var selectedIntervalIndex = 0
    /**
     * These views are looked up in rootView on every access, so they only resolve after
     * buildContent has inflated the layout, and they follow the new views after a rebuild.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)
    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)
    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)
    private val locationManager: LocationManager
        get() = YoModel.locationManager
    private val homeLocationInfo: LocationInfo
        get() = LocationInfoCollection.get(locationManager.resolveHomeId())
    private val selectedIntervalMs: Long
        get() = intervalsMs[selectedIntervalIndex]
    var sent = false

    /**
     * Shows the item's description centred and bold, marks only this item as selected, enables
     * Send and refreshes the grid.
     */
    private fun selectWeatherItem(item: WeatherTypeItem) {
        descriptionView?.text = item.description
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val index = items.indexOf(item)
        // Computed before selectedIndex is updated, so it is false when the same item is selected
        // again, as during a rebuild.
        selectionChanged = index != selectedIndex
        selectedIndex = index
        Log2.log(TAG, "selectWeatherItem: $index")
        for (other in items) {
            val selected = (other === item)
            other.isSelected = selected
            if (selected) {
                sendButton.isEnabled = true
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * A click on a tile other than the current one selects and saves it; a click on the current
     * tile undoes the selection, clears the stored user weather and cancels the queued report.
     */
    private fun onWeatherItemClick(item: WeatherTypeItem) {
        val index = items.indexOf(item)
        val selected = index != selectedIndex
        Log2.log(TAG, "onWeatherItemClick: $index, selected=$selected")
        if (selected) {
            selectWeatherItem(item)
            saveSelection()
        } else {
            // deselect
            resetSelection()
            WeatherManager.userWeather.clear()
            val context = requireContext()
            ReportWeatherWorker.cancel(context)
        }
    }

    /**
     * Returns the dialog to its initial state: prompt text, no tile marked, selectedIndex -1 and
     * Send disabled.
     */
    private fun resetSelection() {
        resetDescription()
        for (item in items) {
            item.isSelected = false
        }
        recyclerView.adapter?.notifyDataSetChanged()
        selectionChanged = false
        selectedIndex = -1
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = Localizer.translate("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    private fun sendReport() {
        AnalyticsFacade.logEvent("ugc_weather_send", null)
        val index = selectedIndex
        // Send is disabled until a tile is selected, so this only fails if sendReport is reached
        // without a selection.
        if (index < 0) throw IllegalStateException("Selection must me positive or 0")
        Log2.log(TAG, "onSend: $index")
        val activity = requireActivity()
        val request = ReportWeatherRequest()
        request.weatherId = items[index].id
        request.expirationAgeMs = selectedIntervalMs
        UserWeatherOptions.reportCount++
        val now = TimeUtils.nowGmt()
        request.time = now
        // With geolocation on, the request carries the measured position and accuracy and no
        // location id; otherwise it uses the home location's stored position and elevation, sets
        // accuracy to NaN and sends the home id.
        if (locationManager.isGeoLocationEnabled) {
            val locationInfo = locationManager.geoLocationInfo
            request.latitude = locationInfo.latitude.toDouble()
            request.longitude = locationInfo.longitude.toDouble()
            request.altitude = locationInfo.altitude
            request.accuracy = locationInfo.accuracy
            request.locationId = null
        } else {
            val locationId = locationManager.resolveHomeId()
            val locationInfo = LocationInfoCollection.get(locationId)
            request.latitude = locationInfo.earthPosition.latitude.toDouble()
            request.longitude = locationInfo.earthPosition.longitude.toDouble()
            request.altitude = locationInfo.serverInfo.elevation
            request.accuracy = Float.NaN
            request.locationId = locationId
        }
        val formattedDate = TimeUtils.formatTime(request.time).toString()
        val formatCoordinate = LocationManager.Companion
        Log2.log(TAG, "\n" + "gmt=" + formattedDate + "\n" + "lat=" + formatCoordinate.formatEarthCoordinateOrNull(request.latitude) + "\n" + "lon=" + formatCoordinate.formatEarthCoordinateOrNull(request.longitude) + "\n" + "altitude=" + formatCoordinate.formatEarthCoordinateOrNull(request.altitude) + "\n" + "accuracy=" + request.accuracy + "\n" + "locationId=" + request.locationId)
        ReportWeatherWorker.enqueue(activity, request)
        sent = true
    }

    private fun showIntervalDialog() {
        val dialog = AlertDialog.Builder(activity)
        // Choosing a length stores it as the new index, saves it to keepWeatherMs, updates the
        // label and closes the chooser.
        dialog.setSingleChoiceItems(intervalLabels, selectedIntervalIndex) { d, pos ->
            selectedIntervalIndex = pos
            UserWeatherOptions.keepWeatherMs = intervalsMs[pos]
            updateIntervalViews()
            d.dismiss()
        }
        dialog.create().show()
    }

    private fun updateIntervalViews() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener { showIntervalDialog() }
        val labelView = rootView.findViewById<TextView>(R.id.keep_weather_label)
        labelView.text = Localizer.translate("Keep the weather for")
        val intervalView = rootView.findViewById<TextView>(R.id.keep_weather_interval)
        intervalView.text = intervalLabels[selectedIntervalIndex]
    }

    /**
     * Replaces all views in rootView with a freshly inflated layout and wires them to the current
     * state, so it can run again when the orientation changes.
     */
    private fun buildContent() {
        val activity = requireActivity()
        orientation = activity.resources.configuration.orientation
        rootView.removeAllViews()
        val contentView = LayoutInflater.from(activity).inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(contentView)

        val sendButton = sendButton
        sendButton.isEnabled = false

        sendButton.text = Localizer.translate("Send")
        // Sends first, then saves the checkbox state and closes the dialog.
        sendButton.setOnClickListener {
            sendReport()
            val button = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
            UserWeatherOptions.isReportButtonVisible = button.isChecked
            dialog?.dismiss()
        }

        val title = rootView.findViewById<TextView>(R.id.title)
        title.text = Localizer.translate("Help YoWindow.")

        resetDescription()

        // Portrait uses a grid 3 columns wide; landscape uses one column per item, so all six
        // tiles fit in one row.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        } else {
            recyclerView.layoutManager = StaggeredGridLayoutManager(items.size, StaggeredGridLayoutManager.VERTICAL)
        }
        recyclerView.adapter = WeatherTypeAdapter(items).apply {
            onItemClickListener = { item -> onWeatherItemClick(item) }
        }
        // Marks the selection again on the new views after a rebuild or after createDialog
        // restored it.
        if (selectedIndex != -1) {
            selectWeatherItem(items[selectedIndex])
        }

        // Interval selector
        val matchedIndex = intervalsMs.indexOf(UserWeatherOptions.keepWeatherMs)
        selectedIntervalIndex = if (matchedIndex == 0) 0 else matchedIndex
        updateIntervalViews()

        val reportButtonCheckBox = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
        reportButtonCheckBox.text = Localizer.format("Show \"{0}\" button", Localizer.translate("Fix Weather"))
        reportButtonCheckBox.isChecked = UserWeatherOptions.isReportButtonVisibleForUi()
        reportButtonCheckBox.setOnCheckedChangeListener { _, _ ->
            UserWeatherOptions.isReportButtonVisible = reportButtonCheckBox.isChecked
        }
    }

    /**
     * Stores the selected weather id with the current keep interval in the shared user weather;
     * does nothing when no tile is selected.
     */
    private fun saveSelection() {
        val index = selectedIndex
        if (index == -1) return
        val weather = WeatherManager.userWeather
        val item = items[index]
        weather.setExpirationAgeMs(selectedIntervalMs)
        weather.selectWeatherId(item.id)
        weather.apply()
    }

    fun isNightAtHome(): Boolean {
        return isSunBelowHorizon(TimeUtils.nowGmt(), homeLocationInfo)
    }

    /**
     * Reports night when the computed sun elevation is below 0 for the location's position at the
     * given time.
     */
    fun isSunBelowHorizon(time: Long, locationInfo: LocationInfo): Boolean {
        val d = 0.0
        sunPositionCalculator.setTime(time)
        return sunPositionCalculator.calculate(locationInfo.earthPosition).elevation < d
    }

    private val userWeather = UserWeather()
    /**
     * Sets each tile's day or night icon for the home location, restores the selection from stored
     * user weather, then builds the content inside a FrameLayout that becomes the dialog view.
     */
    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        AnalyticsFacade.logEvent("ugc_weather_dialog_open", null)
        for (item in items) {
            item.updateIconForDay(isNightAtHome())
        }
        val weather = WeatherManager.userWeather
        // Only unexpired user weather restores a selection, and only if its id matches one of the
        // items.
        if (!weather.isExpired) {
            val id = weather.weatherId
            if (id != null) {
                val item = items.firstOrNull { it.id == id }
                if (item != null) {
                    selectedIndex = items.indexOf(item)
                }
            }
        }
        userWeather.setContent(weather)
        val activity = requireActivity()
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        rootView = FrameLayout(activity)
        buildContent()
        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog = builder.create()
        // Clears the dim flag, so the screen behind the dialog is not darkened.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log2.log(TAG, "onConfigurationChanged")
        // The grid layout depends on orientation, so the content is rebuilt only when it differs
        // from the one recorded in buildContent.
        if (orientation != newConfig.orientation) {
            buildContent()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Log2.log(TAG, "onDestroy:")
        Handler(Looper.getMainLooper()).post {
        }
        super.onDestroy()
    }

    /**
     * Called when the view previously created by onCreateView() has been detached from the fragment.
     */
    override fun onDestroyView() {
        Log2.log(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The outside listener is told only after the base class has handled the dismiss.
        dismissListener?.onDismiss(dialog)
        Log2.log(TAG, "onDismiss")
    }
}
