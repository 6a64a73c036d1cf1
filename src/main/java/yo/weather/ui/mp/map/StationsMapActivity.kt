/*
 * Shows weather stations as map markers and returns the chosen one to the caller. doCreate reads
 * the coordinates from the intent extras, gives them to StationsViewModel, subscribes to its
 * stations state and starts loading the map. The camera is placed and loadStations called only
 * once the map is ready, so no marker is added before the map exists. Each successful stations
 * result adds markers and records each marker's id against its station in stationIds, which
 * onMarkerClick uses to turn a tap back into a station.
 */
package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.base.BaseActivity
import app.compat.bundleToMap
import app.compat.toBundle
import app.debug2.Localizer
import app.stations.StationItem
import app.stations.StationsViewModel
import app.services.AppServices
import app.util.Bundle2
import common.Resource
import maps.GoogleMap2
import maps.IMarker
import maps.LatLng2
import maps.MarkerOptions
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The weather stations around a location on a map (opened from the current weather settings with
 * the place in "extra_lat"/"extra_long"): a tap on a station's marker selects it, a tap on the
 * selected one opens it, and the opened station goes back to the caller as the result
 * ("station_id").
 */
class StationsMapActivity : BaseActivity<Fragment>(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: StationsViewModel
    internal lateinit var map: GoogleMap2
    private lateinit var args: Bundle2
    /**
     * Maps a marker id to the station's itemId; only showStations fills it.
     */
    private val stationIds = HashMap<String, String>()

    /**
     * Loading and error states, and a success without data, are ignored.
     */
    private val stationsObserver: (Resource<List<StationItem>>?) -> Unit = { state ->
        val stations = state?.data
        if (state != null && state.isSuccess && stations != null) showStations(stations)
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_map)
        title = Localizer.translate("Weather stations")
        // checkNotNull throws if the activity is started without extras.
        args = Bundle2(checkNotNull(intent.extras).bundleToMap())
        viewModel = ViewModelProviders.of(this).get(StationsViewModel::class.java)
        viewModel.setArgs(args)
        // When the view model opens a station, its map becomes the result extras and the screen
        // closes.
        viewModel.onOpenStation = { result ->
            setResult(Activity.RESULT_OK, Intent().putExtras(toBundle(result.getMap())))
            finish()
        }
        viewModel.getStationsState().add(stationsObserver)
        map = AppServices.mapFactory.createScreen(this)
        map.onMapReady.add { onMapReady() }
        map.createMapAndLoadAsync(R.id.fragment_container)
    }

    private fun onMapReady() {
        // Zoom level 10, centred on the place given in the extras.
        map.moveCamera(LatLng2(args.getDouble("extra_lat"), args.getDouble("extra_long")), 10)
        map.setOnMarkerClickListener { marker -> onMarkerClick(marker) }
        viewModel.loadStations()
    }

    private fun showStations(stations: List<StationItem>) {
        for (station in stations) {
            val options = MarkerOptions(R.drawable.ic_map_marker_blue, LatLng2(station.latitude, station.longitude), 0.9f)
            stationIds[map.addMarkerFromResource(options).id] = station.itemId
        }
    }

    private fun onMarkerClick(marker: IMarker): Boolean {
        // A marker not in stationIds returns false and leaves the tap unhandled; station taps
        // return true.
        val stationId = stationIds[marker.id] ?: return false
        val selected = viewModel.getSelectedStation()
        if (selected != null && selected.itemId == stationId) {
            viewModel.selectStation(selected)
        } else {
            viewModel.onStationClick(stationId)
        }
        return true
    }

    override fun onBackPressed() {
        // The view model gets the back press first, and true means it consumed the event.
        if (viewModel.handleBack()) return
        super.onBackPressed()
    }

    override fun doDestroy() {
        // The view model outlives the activity across configuration changes, so the observer is
        // removed here to stop callbacks into a destroyed screen.
        viewModel.getStationsState().remove(stationsObserver)
        map.dispose()
    }
}
