/*
 * Suspend block that asks the tile overlay controller to do its idle-time work when it runs.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope

class IdleTickCoroutine(private val controller: TileOverlayController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.performWhenIdle()
    }
}
