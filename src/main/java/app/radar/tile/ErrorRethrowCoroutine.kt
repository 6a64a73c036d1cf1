/*
 * Suspend block that rethrows a stored error inside whichever coroutine runs it.
 */
package app.radar.tile

import kotlinx.coroutines.CoroutineScope

class ErrorRethrowCoroutine(
    private val error: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throw error
    }
}
