/*
 * Adapts the Google Maps SDK to the app's GoogleMap2 interface. createMapAndLoadAsync places a
 * SupportMapFragment in the given container and requests its map; when the callback delivers it,
 * the instance is stored in map, click forwarding is installed, initialized is set and onMapReady
 * dispatches true. Nearly every other member reads the lateinit map, so calling them before that
 * signal throws UninitializedPropertyAccessException. Markers and tile overlays come back as small
 * wrapper objects that delegate to the SDK objects, and companion helpers convert between the
 * SDK's LatLng types and LatLng2 and LatLngRegion.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import maps.CameraPosition2
import maps.GoogleMap2
import maps.IMarker
import maps.IMarkerOptions
import maps.LatLng2
import maps.LatLngRegion
import maps.MapProjection
import maps.ScreenPoint
import maps.VisibleRegion2
import maps.UiSettings
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import app.core.TimeUtils.getBackgroundThread
import tiles.MapTileOverlay
import tiles.TileOverlayOptions2

private const val LOG_TAG = "YoRadar::YoGoogleMap"
/**
 * Every tile built by the non-deferred provider declares this width and height in pixels.
 */
private const val TILE_SIZE = 256

/**
 * Wraps the SDK marker in a live view rather than a copy, so visibility changes made through the
 * IMarker reach the map directly.
 */
private fun Marker.toIMarker(): IMarker {
    val marker = this
    return object : IMarker {

        override val id: String
            get() = marker.id

        override fun isVisible(): Boolean {
            return marker.isVisible
        }

        override fun setVisible(visible: Boolean) {
            marker.isVisible = visible
        }

        override fun showBubble() {
            marker.showInfoWindow()
        }

    }
}

private fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

private fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(this.x, this.y)
}

class YoGoogleMap(private val activity: Activity) : GoogleMap2 {
    private var initialized = false
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Held here and read on every click, so callers can swap or clear it at any time without
     * re-registering with the SDK.
     */
    private var onMarkerClickListener: ((IMarker) -> Boolean)? = null
    private var onMapClickListener: ((LatLng2) -> Unit)? = null
    /**
     * Assigned only inside the getMapAsync callback, and internal so that YoGoogleMapUiSettings
     * can reach the SDK UI settings.
     */
    internal lateinit var map: com.google.android.gms.maps.GoogleMap
    private var mapRendererInitialized: Boolean = false
    override val isInvisibleOverlayTileLoadAllowed: Boolean = true
    override val supportsSettingMinMaxZoom: Boolean = true
    private var applyTransparencyToTiles = false

    /**
     * Tile requests for deferred overlays run their loading on this main-dispatcher scope.
     */
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)
    /**
     * Lazy, so no settings wrapper is built until first use; its properties still need map to be
     * assigned.
     */
    override val uISettings: UiSettings by lazy { YoGoogleMapUiSettings(this) }
    override val onMapReady: Signal<Boolean> = Signal()

    private fun doCreateMapAndLoadAsync(containerId: Int) {
        createMapFragment(containerId)
        loadMapAsync()
    }

    private fun createMapFragment(containerId: Int) {
        // Throws ClassCastException if the host activity is not an AppCompatActivity, because the
        // fragment manager used here comes from that class.
        val activity = activity as AppCompatActivity
        val mapFragment = SupportMapFragment()
        activity.supportFragmentManager.beginTransaction().replace(containerId, mapFragment).commit()
        this.mapFragment = mapFragment
    }

    fun loadMapAsync() {
        mapFragment.getMapAsync {
            map = it
            // The SDK listeners are installed once and forward to whatever Kotlin listener is
            // current at click time; with no listener set, a map click is ignored.
            map.setOnMapClickListener(GoogleMap.OnMapClickListener { onMapClickListener?.invoke(convertToYoLatLng(it)) })
            // Returning false when no listener is set lets the SDK run its default marker
            // handling.
            map.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { onMarkerClickListener?.invoke(it.toIMarker()) ?: false })
            // Set before dispatching so that listeners reacting to onMapReady, and dispose, see
            // the map as ready.
            initialized = true
            onMapReady.dispatch(true)
        }
    }

    fun getOnMapClickListener(): ((LatLng2) -> Unit)? {
        return onMapClickListener
    }

    override fun setOnMapClickListener(onMapClickListener: ((LatLng2) -> Unit)?) {
        this.onMapClickListener = onMapClickListener
    }

    fun getOnMarkerClickListener(): ((IMarker) -> Boolean)? {
        return onMarkerClickListener
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: ((IMarker) -> Boolean)?) {
        this.onMarkerClickListener = onMarkerClickListener
    }

    override fun addMarkerFromResource(markerOptions: IMarkerOptions): IMarker {
        val opts = MarkerOptions()
        // Every marker added here is slightly translucent at alpha 0.9.
        opts.alpha(0.9F)
        opts.position(convertToGoogleLatLng(markerOptions.position))
        val bitmapDescriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        opts.icon(bitmapDescriptor)

        // checkNotNull turns a null result from addMarker into an IllegalStateException instead of
        // returning a wrapper around nothing.
        return checkNotNull(map.addMarker(opts)).toIMarker()
    }

    override fun addMarkerFromBitmap(markerOptions: IMarkerOptions): IMarker {
        val opts = MarkerOptions()

        markerOptions.title?.let { opts.title(it) }
        opts.alpha(0.9f)
        opts.position(convertToGoogleLatLng(markerOptions.position))

        // Fails with IllegalStateException when no icon is given and with ClassCastException when
        // the icon is not an Android Bitmap.
        val bitmap = checkNotNull(markerOptions.icon) as Bitmap
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        opts.icon(bitmapDescriptor)

        return checkNotNull(map.addMarker(opts)).toIMarker()
    }

    override var maxZoom: Int
        get() = map.maxZoomLevel.toInt()
        set(value) = map.setMaxZoomPreference(value.toFloat())

    override var minZoom: Int
        get() = map.minZoomLevel.toInt()
        set(value) {
            map.setMinZoomPreference(value.toFloat())
        }


    override fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?) {
        // A null listener removes the SDK move listener. Otherwise each camera move reports the
        // position read back through getCameraPosition.
        listener?.let { map.setOnCameraMoveListener { listener.onEvent(getCameraPosition()) } } ?: map.setOnCameraMoveListener(null)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun getMapProjection(): MapProjection {
        return object : MapProjection {
            override fun fromScreenLocation(point: ScreenPoint): LatLng2 {
                // The projection is fetched on each call, so conversions use the camera as it is
                // at that moment.
                val proj = map.projection
                val latLng = convertToYoLatLng(proj.fromScreenLocation(point.toPoint()))
                return latLng
            }

            override fun toScreenLocation(latLng: LatLng2): ScreenPoint {
                val proj = map.projection
                val point = proj.toScreenLocation(convertToGoogleLatLng(latLng))
                return point.toScreenPoint()
            }

        }
    }

    override fun getVisibleRegion(): VisibleRegion2 {
        val proj = map.projection
        val vr = proj.visibleRegion
        val bounds = vr.latLngBounds
        // The four corners are passed in the order far right, near right, near left, far left,
        // after the bounding box.
        return VisibleRegion2(convertToYoLatLngBounds(bounds), convertToYoLatLng(vr.farRight), convertToYoLatLng(vr.nearRight), convertToYoLatLng(vr.nearLeft), convertToYoLatLng(vr.farLeft))
    }

    override fun getCameraPosition(): CameraPosition2 {
        val googleCameraPosition = map.cameraPosition
        return CameraPosition2(convertToYoLatLng(googleCameraPosition.target), googleCameraPosition.zoom)
    }


    override fun loadStyle(rawResId: Int) {
        val styleOptions = MapStyleOptions.loadRawResourceStyle(activity, rawResId)
        map.setMapStyle(styleOptions)
    }


    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): MapTileOverlay {
        val opt = TileOverlayOptions()
        opt.visible(tileOverlayOptions.visible)
        opt.transparency(tileOverlayOptions.transparency)
        // Deferred overlays block the SDK's tile-request thread in runBlocking until
        // YoGoogleMapTileRequest finishes its main-scope work. Other overlays fetch the bytes
        // synchronously on the calling thread.
        val tileProvider: TileProvider = if (tileOverlayOptions.deferredTiles) {
            TileProvider { x, y, z -> runBlocking(block = YoGoogleMapTileRequest(this, tileOverlayOptions, x, y, z)) }
        } else {
            TileProvider { x, y, z ->
                check(!getBackgroundThread().isOwnerThread())
                val bytes = tileOverlayOptions.tileSource.getTile(x, y, z)
                Tile(TILE_SIZE, TILE_SIZE, bytes)
            }
        }
        opt.tileProvider(tileProvider)
        // checkNotNull turns a null overlay from the SDK into an IllegalStateException before the
        // wrapper below is built around it.
        val tileOverlay = checkNotNull(map.addTileOverlay(opt))
        val mapTileOverlay = object : MapTileOverlay {
            override fun clearTileCache() {
                tileOverlay.clearTileCache()
            }

            override fun isVisible(): Boolean {
                return tileOverlay.isVisible
            }

            override fun remove() {
                tileOverlay.remove()
            }

            override fun setVisible(visible: Boolean) {
                tileOverlay.setVisible(visible)
            }

        }
        return mapTileOverlay

    }

    override fun moveCamera(target: LatLng2, zoom: Int) {
        val camPositionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        // A negative zoom skips the zoom call, so the builder's own default applies. For example,
        // zoom = -1 only sets the target, while zoom = 12 sets 12.0f.
        if (zoom >= 0) {
            camPositionBuilder.zoom(zoom.toFloat())
        }
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(camPositionBuilder.build())
        map.moveCamera(cameraUpdate)
    }

    override fun moveCamera(target: LatLng2, zoom: Float, animate: Boolean) {
        val camPositionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        if (zoom >= 0) {
            camPositionBuilder.zoom(zoom)
        }
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(camPositionBuilder.build())
        // animate chooses a smooth transition over an immediate jump; both apply the same camera
        // update.
        if (animate) {
            map.animateCamera(cameraUpdate)
        } else {
            map.moveCamera(cameraUpdate)
        }
    }

    override fun createMapAndLoadAsync(containerId: Int) {
        doCreateMapAndLoadAsync(containerId)
    }

    override fun dispose() {
        // Guarded because map is lateinit: before the map is ready, touching it would throw, so
        // dispose does nothing then.
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    override fun getApplyTransparencyToTiles(): Boolean {
        return applyTransparencyToTiles
    }

    override fun isMapServiceAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // Zero is ConnectionResult.SUCCESS, so any other status, such as a missing or outdated
        // Play services install, counts as unavailable.
        return googleApiAvailability.isGooglePlayServicesAvailable(activity) == 0
    }

    override fun showErrorDialog() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // The status is queried again so the dialog reflects the current error code rather than a
        // value seen earlier.
        val errorCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
    }

    companion object {
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        fun convertToGoogleLatLng(point: LatLng2): LatLng {
            return LatLng(point.latitude, point.longitude)
        }


        fun convertToYoLatLng(point: LatLng): LatLng2 {
            return LatLng2(point.latitude, point.longitude)
        }

        fun convertToYoLatLngBounds(bounds: LatLngBounds): LatLngRegion {
            // A LatLngBounds is carried over as its southwest and northeast corners, in that
            // order.
            return LatLngRegion(convertToYoLatLng(bounds.southwest), convertToYoLatLng(bounds.northeast))
        }
    }
}
