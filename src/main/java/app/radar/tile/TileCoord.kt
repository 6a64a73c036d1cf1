package app.radar.tile

/**
 * A map tile's position: column x, row y at a zoom.
 */
data class TileCoord(val x: Int, val y: Int, val zoom: Int)
