/*
 * Serves one tile for a deferred overlay by starting YoGoogleMapTileLoad as an async job in the
 * map's main-thread scope and suspending until its result arrives. It implements a suspend
 * function type so it can be passed straight to runBlocking as its block.
 */
package yo.host.map

import com.google.android.gms.maps.model.Tile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tiles.TileOverlayOptions2

internal class YoGoogleMapTileRequest(
    private val map: YoGoogleMap,
    private val tileOverlayOptions: TileOverlayOptions2,
    private val x: Int,
    private val y: Int,
    private val z: Int
) : suspend (CoroutineScope) -> Tile {

    /**
     * The scope argument from runBlocking goes unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Tile {
        // The tile is produced on the map's main-thread scope and awaited here
        val deferredTile = map.mainThreadScope.async(
            block = YoGoogleMapTileLoad(tileOverlayOptions, x, y, z)
        )
        return deferredTile.await()
    }
}
