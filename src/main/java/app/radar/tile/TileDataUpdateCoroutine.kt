/*
 * Suspend block that passes one loaded Tile2 to the controller's onTileDataLoaded when it runs.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope
import tile.Tile2

class TileDataUpdateCoroutine(
    private val controller: TileOverlayController,
    private val tile: Tile2,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.onTileDataLoaded(tile)
    }
}
