package maptile

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sinh

/**
 * Web Mercator tile arithmetic: the map has 2^zoom by 2^zoom tiles, x growing east from
 * longitude -180, y growing south from the north edge.
 */
object TileMath {
    /**
     * The edges of tile x, y at a zoom, in degrees.
     */
    fun tileBounds(x: Int, y: Int, zoom: Int): LatLngBounds {
        return LatLngBounds(
            north = latitudeOf(y, zoom),
            south = latitudeOf(y + 1, zoom),
            west = longitudeOf(x, zoom),
            east = longitudeOf(x + 1, zoom),
        )
    }

    /**
     * The whole zoom level that a camera zoom shows tiles of.
     */
    fun zoomLevel(zoom: Float): Int = floor(zoom).toInt()

    private fun longitudeOf(x: Int, zoom: Int): Double = x / (1 shl zoom).toDouble() * 360.0 - 180.0

    private fun latitudeOf(y: Int, zoom: Int): Double =
        Math.toDegrees(atan(sinh(PI * (1 - 2 * y / (1 shl zoom).toDouble()))))

    data class LatLngBounds(val north: Double, val south: Double, val west: Double, val east: Double)
}
