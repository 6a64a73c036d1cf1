/*
 * Suspend block that starts loading one tile through the controller when it is launched on a
 * scope.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope

class TileLoadingCoroutine(
    private val controller: TileOverlayController,
    private val tileParams: TileParams,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.loadTile(tileParams)
    }
}
