package maps

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tiles.MapTileOverlay
import tiles.TileOverlayOptions2

/**
 * The map that the radar draws on: camera, zoom limits, markers, tile overlays and the projection
 * between screen points and coordinates. onMapReady fires once the map can be used.
 */
interface GoogleMap2 {
    val isInvisibleOverlayTileLoadAllowed: Boolean
    val supportsSettingMinMaxZoom: Boolean
    val uISettings: UiSettings
    val onMapReady: Signal<Boolean>
    var maxZoom: Int
    var minZoom: Int

    fun setOnMapClickListener(onMapClickListener: ((LatLng2) -> Unit)?)
    fun setOnMarkerClickListener(onMarkerClickListener: ((IMarker) -> Boolean)?)
    fun addMarkerFromResource(markerOptions: IMarkerOptions): IMarker
    fun addMarkerFromBitmap(markerOptions: IMarkerOptions): IMarker
    fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?)
    fun onStart()
    fun onStop()
    fun getMapProjection(): MapProjection
    fun getVisibleRegion(): VisibleRegion2
    fun getCameraPosition(): CameraPosition2
    fun loadStyle(rawResId: Int)
    fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): MapTileOverlay

    /** A negative zoom keeps the current zoom. */
    fun moveCamera(target: LatLng2, zoom: Int)
    fun moveCamera(target: LatLng2, zoom: Float, animate: Boolean)
    fun createMapAndLoadAsync(containerId: Int)
    fun dispose()
    fun getApplyTransparencyToTiles(): Boolean
    fun isMapServiceAvailable(): Boolean
    fun showErrorDialog()
}
