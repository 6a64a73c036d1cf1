/*
 * Suspend block run when capabilities data arrives: it clears the controller's loaded-tile record,
 * stores the request's data on the tile loader, then applies it.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope
import rs.weather.radar.foreca.model.CapabilitiesData
import app.radar.request.BaseRequest

class CapabilitiesLoadedCoroutine(
    private val controller: TileOverlayController,
    private val request: BaseRequest<Any>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.loadedTiles.clear()
        // Gives null when the request has no data; a non-null value of another type throws
        // ClassCastException.
        val data = request.data as CapabilitiesData?
        controller.tileLoader.capabilities = data
        controller.applyCapabilities(controller.tileLoader.capabilities)
    }
}
