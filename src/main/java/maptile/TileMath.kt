package maptile

import app.radar.tile.TileCoord
import maps.LatLng2
import maps.LatLngRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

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

    /**
     * The tile at a point, or null when the point lies outside the region.
     */
    fun coordAt(point: LatLng2, region: LatLngRegion, zoom: Int): TileCoord? {
        if (point.latitude < region.southwest.latitude || point.latitude > region.northeast.latitude) return null
        if (point.longitude < region.southwest.longitude || point.longitude > region.northeast.longitude) return null
        return coordOf(point, zoom)
    }

    /**
     * The tiles that cover a region: the north-east corner's tile (largest x, smallest y) and the
     * south-west corner's tile (smallest x, largest y).
     */
    fun range(bounds: LatLngRegion, zoom: Int): Pair<TileCoord, TileCoord> =
        Pair(coordOf(bounds.northeast, zoom), coordOf(bounds.southwest, zoom))

    private fun coordOf(point: LatLng2, zoom: Int): TileCoord {
        val count = 1 shl zoom
        val x = floor((point.longitude + 180.0) / 360.0 * count).toInt()
        val latitude = Math.toRadians(point.latitude)
        val y = floor((1.0 - ln(tan(latitude) + 1.0 / cos(latitude)) / PI) / 2.0 * count).toInt()
        return TileCoord(x.coerceIn(0, count - 1), y.coerceIn(0, count - 1), zoom)
    }

    private fun longitudeOf(x: Int, zoom: Int): Double = x / (1 shl zoom).toDouble() * 360.0 - 180.0

    private fun latitudeOf(y: Int, zoom: Int): Double =
        Math.toDegrees(atan(sinh(PI * (1 - 2 * y / (1 shl zoom).toDouble()))))

    data class LatLngBounds(val north: Double, val south: Double, val west: Double, val east: Double)
}
