/*
 * A plain stand-in for Google Play services' map renderer, where Play services can't be had (no
 * Play services on the device, as under Robolectric; the map itself lives in Play services, not in
 * play-services-maps). It keeps what the radar gives a map: the camera, zoom limits, markers and
 * tile overlays, projects between the container view's pixels and coordinates (web Mercator, tiles
 * of 256 dp), and asks each visible overlay for the tiles in view, on threads of its own, as the
 * map's tile threads do (deferred tiles on the main thread), keeping them until the overlay's cache
 * is cleared. A tap on the container picks the visible marker whose point lies within 24 dp of it,
 * else the map's point under it, as the map's click listeners are told. It draws nothing; Play
 * services' availability and error dialog stay the real ones.
 */
package maps

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.google.android.gms.common.GoogleApiAvailability
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tiles.MapTileOverlay
import tiles.TileOverlayOptions2
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class HeadlessMap(private val activity: Activity) : GoogleMap2 {
    private val handler = Handler(Looper.getMainLooper())
    private val tileThreads = Executors.newFixedThreadPool(4) { Thread(it, "HeadlessMapTiles").apply { isDaemon = true } }
    private val overlays = ArrayList<Overlay>()
    private var container: View? = null
    private var target = LatLng2(0.0, 0.0)
    private var zoom = 2f
    private var cameraListener: EventListener<CameraPosition2>? = null
    private var markerCount = 0
    private val markers = ArrayList<Marker>()
    private var mapClickListener: ((LatLng2) -> Unit)? = null
    private var markerClickListener: ((IMarker) -> Boolean)? = null
    private var downPoint: ScreenPoint? = null

    override val isInvisibleOverlayTileLoadAllowed: Boolean = true
    override val supportsSettingMinMaxZoom: Boolean = true
    /**
     * The flags are only kept; nothing here reads them.
     */
    override val uISettings: UiSettings = object : UiSettings {
        override var rotateGesturesEnabled = true
        override var zoomControlsEnabled = true
    }
    override val onMapReady: Signal<Boolean> = Signal()
    override var maxZoom: Int = 21
    override var minZoom: Int = 2

    override fun setOnMapClickListener(onMapClickListener: ((LatLng2) -> Unit)?) {
        mapClickListener = onMapClickListener
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: ((IMarker) -> Boolean)?) {
        markerClickListener = onMarkerClickListener
    }

    override fun addMarkerFromResource(markerOptions: IMarkerOptions): IMarker = addMarker(markerOptions)

    override fun addMarkerFromBitmap(markerOptions: IMarkerOptions): IMarker = addMarker(markerOptions)

    /**
     * Of the options only the position is kept; the icon is dropped.
     */
    private fun addMarker(markerOptions: IMarkerOptions): IMarker =
        Marker("m" + markerCount++, markerOptions.position).also { markers.add(it) }

    override fun setOnCameraChangeListener(listener: EventListener<CameraPosition2>?) {
        cameraListener = listener
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun getMapProjection(): MapProjection = object : MapProjection {
        override fun fromScreenLocation(point: ScreenPoint): LatLng2 {
            val scale = worldSize()
            val x = worldX(target.longitude) + (point.x - width() / 2.0) / scale
            val y = worldY(target.latitude) + (point.y - height() / 2.0) / scale
            return LatLng2(latitudeOf(y), x * 360.0 - 180.0)
        }

        override fun toScreenLocation(latLng: LatLng2): ScreenPoint {
            val scale = worldSize()
            val x = (worldX(latLng.longitude) - worldX(target.longitude)) * scale + width() / 2.0
            val y = (worldY(latLng.latitude) - worldY(target.latitude)) * scale + height() / 2.0
            return ScreenPoint(x.toInt(), y.toInt())
        }
    }

    override fun getVisibleRegion(): VisibleRegion2 {
        val projection = getMapProjection()
        val farLeft = projection.fromScreenLocation(ScreenPoint(0, 0))
        val farRight = projection.fromScreenLocation(ScreenPoint(width(), 0))
        val nearLeft = projection.fromScreenLocation(ScreenPoint(0, height()))
        val nearRight = projection.fromScreenLocation(ScreenPoint(width(), height()))
        val bounds = LatLngRegion(LatLng2(nearLeft.latitude, nearLeft.longitude), LatLng2(farRight.latitude, farRight.longitude))
        return VisibleRegion2(bounds, farRight, nearRight, nearLeft, farLeft)
    }

    override fun getCameraPosition(): CameraPosition2 = CameraPosition2(target, zoom)

    /**
     * The style is ignored, where Google Maps would restyle the map.
     */
    override fun loadStyle(rawResId: Int) {}

    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): MapTileOverlay {
        val overlay = Overlay(tileOverlayOptions, tileOverlayOptions.visible)
        overlays.add(overlay)
        requestTiles()
        return overlay
    }

    override fun moveCamera(target: LatLng2, zoom: Int) {
        moveCamera(target, if (zoom >= 0) zoom.toFloat() else this.zoom, false)
    }

    /**
     * animate is ignored: the camera jumps, and the listener hears only the end position, where
     * Google Maps would animate.
     */
    override fun moveCamera(target: LatLng2, zoom: Float, animate: Boolean) {
        this.target = target
        if (zoom >= 0) this.zoom = zoom.coerceIn(minZoom.toFloat(), maxZoom.toFloat())
        cameraListener?.onEvent(getCameraPosition())
        requestTiles()
    }

    override fun createMapAndLoadAsync(containerId: Int) {
        container = activity.findViewById<View>(containerId).apply { setOnTouchListener { _, event -> onTouch(event) } }
        handler.post { onMapReady.dispatch(true) }
    }

    private fun onTouch(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downPoint = ScreenPoint(event.x.toInt(), event.y.toInt())
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        val down = downPoint ?: return true
        val slop = ViewConfiguration.get(activity).scaledTouchSlop
        // Every touch is consumed and a drag moves no camera, where Google Maps would pan or zoom.
        if (abs(event.x - down.x) > slop || abs(event.y - down.y) > slop) return true
        val projection = getMapProjection()
        val distance = { marker: Marker ->
            val point = projection.toScreenLocation(marker.position)
            hypot(point.x - event.x, point.y - event.y)
        }
        val marker = markers.filter { it.isVisible() }.minByOrNull(distance)
        // A marker is hit by its point's distance, not by its icon's bounds as in Google Maps.
        if (marker != null && distance(marker) <= 24 * activity.resources.displayMetrics.density) {
            // The listener's answer is ignored; Google Maps, on false, centres on the marker and
            // opens its info window.
            markerClickListener?.invoke(marker)
        } else {
            mapClickListener?.invoke(projection.fromScreenLocation(ScreenPoint(event.x.toInt(), event.y.toInt())))
        }
        return true
    }

    override fun dispose() {
        cameraListener = null
        overlays.clear()
        tileThreads.shutdownNow()
    }

    override fun getApplyTransparencyToTiles(): Boolean = false

    override fun isMapServiceAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0

    override fun showErrorDialog() {
        val availability = GoogleApiAvailability.getInstance()
        availability.showErrorDialogFragment(activity, availability.isGooglePlayServicesAvailable(activity), 11)
    }

    /** Asks every visible overlay for the tiles in view that it has not given yet. */
    private fun requestTiles() {
        if (container == null || tileThreads.isShutdown) return
        val z = floor(zoom).toInt()
        val bounds = getVisibleRegion().latLngBounds
        val count = 1 shl z
        val x1 = tileIndex(worldX(bounds.southwest.longitude), count)
        val x2 = tileIndex(worldX(bounds.northeast.longitude), count)
        val y1 = tileIndex(worldY(bounds.northeast.latitude), count)
        val y2 = tileIndex(worldY(bounds.southwest.latitude), count)
        for (overlay in ArrayList(overlays)) {
            if (!overlay.shown) continue
            for (x in x1..x2) for (y in y1..y2) overlay.request(x, y, z)
        }
    }

    private fun width(): Int = container?.width?.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels

    private fun height(): Int = container?.height?.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels

    /** The world's width in pixels at the camera's zoom. */
    private fun worldSize(): Double = 256.0 * activity.resources.displayMetrics.density * 2.0.pow(zoom.toDouble())

    private fun worldX(longitude: Double): Double = (longitude + 180.0) / 360.0

    private fun worldY(latitude: Double): Double {
        val radians = latitude.coerceIn(-85.0511, 85.0511) * PI / 180.0
        return (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
    }

    private fun latitudeOf(worldY: Double): Double = atan(sinh(PI * (1.0 - 2.0 * worldY))) * 180.0 / PI

    private fun tileIndex(world: Double, count: Int): Int = floor(world * count).toInt().coerceIn(0, count - 1)

    private class Marker(override val id: String, val position: LatLng2) : IMarker {
        private var visible = true

        override fun isVisible(): Boolean = visible

        override fun setVisible(visible: Boolean) {
            this.visible = visible
        }

        // Shows nothing, where Google Maps would open the marker's info window.
        override fun showBubble() {}
    }

    private inner class Overlay(val options: TileOverlayOptions2, var shown: Boolean) : MapTileOverlay {
        /** Tiles given or being asked for, by "x/y/z". */
        private val tiles = Collections.synchronizedSet(HashSet<String>())

        fun request(x: Int, y: Int, z: Int) {
            if (!tiles.add("$x/$y/$z")) return
            tileThreads.execute {
                if (options.deferredTiles) {
                    val done = CountDownLatch(1)
                    handler.post { options.tileSource.getTile(x, y, z); done.countDown() }
                    done.await()
                } else {
                    options.tileSource.getTile(x, y, z)
                }
            }
        }

        override fun clearTileCache() {
            tiles.clear()
            handler.post { requestTiles() }
        }

        override fun isVisible(): Boolean = shown

        override fun remove() {
            overlays.remove(this)
        }

        override fun setVisible(visible: Boolean) {
            shown = visible
            if (visible) requestTiles()
        }
    }
}
