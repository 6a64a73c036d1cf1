/*
 * Shows one location's two weather rows, current and forecast, each summarizing the source that
 * serves it, and opens the matching settings screen on tap. The location id comes from the
 * fragment arguments that newInstance sets. Row order is fixed: updateCurrentProvider reads index
 * 0 and updateForecastProvider reads index 1. Tapping a row starts an activity with request code 1
 * or 2, and onActivityResult maps that code back to a refresh of the same row, which then notifies
 * the adapter. Both updates first run in setupList before the adapter exists, so their
 * adapter?.notifyDataSetChanged calls do nothing at that point.
 */
package app.location.properties

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.activity2.WeatherIntents
import app.base.BaseFragment
import app.compat.getRequiredString
import app.debug2.Localizer
import app.check.Assertions
import lists.PropertyListItem
import app.res.LayoutIds
import app.resources.ResourceIds
import ui.formatStationName
import ui.ViewUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

class WeatherPropertiesFragment : BaseFragment() {
    companion object {
        /**
         * Only the location id is stored here; "arg_show_location_name" is not set, so
         * Bundle.getBoolean returns false for it unless a caller adds the key.
         */
        fun newInstance(locationId: String?): WeatherPropertiesFragment {
            val fragment = WeatherPropertiesFragment()
            val args = Bundle()
            args.putString("extra_location_id", locationId)
            fragment.arguments = args
            return fragment
        }
    }

    private val items = ArrayList<PropertyListItem>()
    private val itemClickListener: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { _, view, _, _ ->
            val item = view.tag as PropertyListItem
            val key = item.key
            val isGroup: Boolean = Assertions.areEqual(key, "current")
            val isForecast: Boolean = Assertions.areEqual(
                key,
                "forecast"
            )
            // Request codes 1 and 2 must stay in step with handleActivityResult, which picks the
            // row to refresh by code.
            if (isGroup) {
                this@WeatherPropertiesFragment.startActivityForResult(
                    WeatherIntents.currentWeatherSettings(locationId),
                    1
                )
            } else if (isForecast) {
                this@WeatherPropertiesFragment.startActivityForResult(
                    WeatherIntents.forecastWeatherSettings(locationId),
                    2
                )
            }
        }
    private var adapter: PropertyListAdapter? = null
    /**
     * Read from the arguments on every access rather than cached.
     */
    private val locationId: String
        get() {
            val arguments: Bundle = requireArguments()
            return arguments.getRequiredString("extra_location_id")
        }

    init {
        logTag = "WeatherPropertiesFragment"
    }

    private val locationManager: LocationManager
        get() {
            return YoModel.locationManager
        }

    /**
     * Throws IllegalStateException when the location id resolves to no city, whereas stationInfo
     * returns null in that case.
     */
    private val cityId: String
        get() {
            val cityId: String? = locationManager.resolveCityIdOrNull(locationId)
            return checkNotNull(cityId) { "Required value was null." }
        }

    private val locationInfo: LocationInfo
        get() {
            return LocationInfoCollection.get(cityId)
        }

    private val shouldShowLocationName: Boolean
        get() {
            val arguments: Bundle = requireArguments()
            return arguments.getBoolean(
                "arg_show_location_name"
            )
        }

    private val stationInfo: StationInfo?
        get() {
            val cityId: String? = locationManager.resolveCityIdOrNull(locationId)
            if (cityId == null) {
                return null
            } else {
                return LocationInfoCollection.get(cityId).stationInfo
            }
        }

    private val listView: ListView
        get() {
            val findViewById: View = requireView().findViewById(ResourceIds.list)
            return findViewById as ListView
        }

    override fun onCreateContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(LayoutIds.weather_properties_fragment, container, false)
        return view as ViewGroup
    }

    /**
     * The result code and data are ignored, so any return from either settings screen refreshes
     * its row, a cancel included.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        this.handleActivityResult(requestCode)
    }

    private fun handleActivityResult(requestCode: Int) {
        if (requestCode == 1) {
            this.refreshCurrent()
        } else if (requestCode == 2) {
            this.refreshForecast()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.setupList(view as ViewGroup)
    }

    private fun setupList(view: ViewGroup) {
        val activity: FragmentActivity = requireActivity()
        val locationTextView: TextView =
            view.findViewById(ResourceIds.title)
        // Going through locationInfo means setupList throws if the location id doesn't resolve to
        // a city.
        locationTextView.text = locationInfo.getName()
        ViewUtils.setVisible(locationTextView, shouldShowLocationName)
        // The add order matters: updateCurrentProvider runs right after the first add and reads
        // index 0 before the forecast row exists.
        items.add(PropertyListItem("current", Localizer.translate("Current weather")))
        updateCurrentProvider()
        items.add(PropertyListItem("forecast", Localizer.translate("Weather forecast")))
        updateForecastProvider()
        // The adapter wraps this same items list, so later changes to item.text appear after
        // notifyDataSetChanged.
        adapter = PropertyListAdapter(activity, LayoutIds.property_item, items)
        val listView: ListView = this.listView
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    private fun refreshCurrent() {
        updateCurrentProvider()
    }

    private fun refreshForecast() {
        updateForecastProvider()
    }

    private fun updateCurrentProvider() {
        val item: PropertyListItem = items.get(0)
        val stationInfo: StationInfo? = stationInfo
        // A station, when there is one, wins over the provider name for the current row.
        if (stationInfo != null) {
            val stationName: String = formatStationName(stationInfo).toString()
            item.text = stationName
        } else {
            val locationManager: LocationManager =
                YoModel.locationManager
            val providerId: String = locationManager.resolveProviderId(locationId, "current")
            val providerName: String? = WeatherManager.getProviderName(providerId)
            // The provider name may be null; the adapter then shows an empty summary.
            item.text = providerName
        }
        adapter?.notifyDataSetChanged()
    }

    private fun updateForecastProvider() {
        val v: PropertyListItem = items.get(1)
        val locationManager: LocationManager =
            YoModel.locationManager
        val providerId: String = locationManager.resolveProviderId(locationId, "forecast")
        v.text = WeatherManager.getProviderName(providerId)
        adapter?.notifyDataSetChanged()
    }
}
