/*
 * Keeps the last known state of each tile, keyed by coordinates, time moment and layer id, and
 * gives DEFAULT for unknown tiles. setState refuses moves from a loaded state to a lower one:
 * debug builds throw, and other builds report the exception and keep the old state.
 */
package app.radar.tile

import app.core.BuildConfig
import app.core.CrashReporter

class TileStateRegistry {
    private val states: HashMap<String, TileState> = HashMap()

    private fun tileKey(tileParams: TileParams): String {
        val x = tileParams.x
        val y = tileParams.y
        val zoom = tileParams.zoom
        val timeMoment = tileParams.timeMoment
        val layerId = tileParams.api.layerId
        // The time moment enters the key through its toString, which is the label plus the isNow
        // flag, so a change in isNow gives a different key.
        return "$x, $y, $zoom, $timeMoment, $layerId"
    }

    fun getState(tileParams: TileParams): TileState {
        val tileState = states[tileKey(tileParams)]
        return tileState ?: TileState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileState) {
        val key = tileKey(tileParams)
        // A missing entry counts as DEFAULT, so setting DEFAULT on an unknown tile returns early
        // and stores nothing.
        val currentState = states[key] ?: TileState.DEFAULT
        if (currentState == state) {
            return
        }
        // A loaded tile must not fall back to a lower state
        val z: Boolean = (currentState == TileState.LOADED_HIGH_RES && state == TileState.LOADING) || (currentState == TileState.LOADED_HIGH_RES && state == TileState.LOADED_LOW_RES) || (currentState == TileState.LOADED_HIGH_RES && state == TileState.DEFAULT) || (currentState == TileState.LOADED_LOW_RES && state == TileState.DEFAULT) || (currentState == TileState.LOADED_LOW_RES && state == TileState.ERROR) || (currentState == TileState.LOADED_HIGH_RES && state == TileState.ERROR)
        val message = "Invalid state change $currentState -> $state"
        // Blocked: LOADED_HIGH_RES to LOADING, LOADED_LOW_RES, DEFAULT or ERROR, and
        // LOADED_LOW_RES to DEFAULT or ERROR. LOADED_LOW_RES to LOADING and to LOADED_HIGH_RES are
        // allowed.
        if (z) {
            if (BuildConfig.DEBUG) {
                throw IllegalStateException("Invalid state change $currentState -> $state")
            }
            // Release builds report the exception and drop the change, so the stored state stays
            // as it was.
            CrashReporter.recordException(IllegalStateException(message))
            return
        }
        states[key] = state
    }
}
