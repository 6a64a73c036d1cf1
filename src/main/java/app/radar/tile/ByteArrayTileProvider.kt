/*
 * Returns the same byte array for every tile request, whatever the coordinates or zoom.
 */
package app.radar.tile

import maps.TileProvider

class ByteArrayTileProvider(private val tileBytes: ByteArray) : TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        return tileBytes
    }
}
