/*
 * Fetches one map tile by calling the overlay's tile source with the captured x, y, z coordinates
 * and wrapping the returned bytes in a Tile.
 */
package yo.host.map

import com.google.android.gms.maps.model.Tile

import kotlinx.coroutines.CoroutineScope

import tiles.TileOverlayOptions2

internal class YoGoogleMapTileLoad(
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {
    override suspend fun invoke(scope: CoroutineScope): Tile {
        val bytes = tileOverlayOptions.tileSource.getTile(x, y, z)
        // The width and height are always 256, whatever bytes the source returned.
        return Tile(256, 256, bytes)
    }
}
