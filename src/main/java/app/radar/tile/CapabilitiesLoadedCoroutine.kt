package app.radar.tile

import kotlinx.coroutines.CoroutineScope
import rs.weather.radar.foreca.model.CapabilitiesData
import tasks.AsyncResult

class CapabilitiesLoadedCoroutine(
    private val controller: TileOverlayController,
    private val result: AsyncResult<Any>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Clears the loaded-tile set before applying new capabilities so stale entries don't survive a
     * capabilities change.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        controller.tilesLoaded.clear()
        // A null result is passed through to setCapabilities unchanged.
        val data = result.data as CapabilitiesData?
        controller.tileLoader.setCapabilities(data)
        controller.onCapabilities(controller.tileLoader.capabilities)
    }
}
