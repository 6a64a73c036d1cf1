package maps

/**
 * A point on the earth, in degrees.
 */
data class LatLng2(val latitude: Double, val longitude: Double)

/**
 * A point on the screen, in pixels.
 */
data class ScreenPoint(val x: Int, val y: Int)

/**
 * The rectangle between a south-west and a north-east corner.
 */
data class LatLngRegion(val southwest: LatLng2, val northeast: LatLng2)

/**
 * What the camera shows: the bounding region and the four corners.
 */
data class VisibleRegion2(
    val latLngBounds: LatLngRegion,
    val farRight: LatLng2,
    val nearRight: LatLng2,
    val nearLeft: LatLng2,
    val farLeft: LatLng2,
)

/**
 * Where the camera looks and at which zoom.
 */
data class CameraPosition2(val target: LatLng2, val zoom: Float)

/**
 * Converts between screen points and coordinates for the map's current camera.
 */
interface MapProjection {
    fun fromScreenLocation(point: ScreenPoint): LatLng2

    fun toScreenLocation(latLng: LatLng2): ScreenPoint
}

/**
 * Gives the image bytes of the tile x, y at a zoom; empty bytes draw nothing.
 */
interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray
}
