/*
 * TileParams copy that also carries the tile's data state, which can be set only at construction
 * because its setter is private.
 */
package app.radar.tile

import tile.TileState as TileDataState

class StatefulTileParams(
    params: TileParams,
    state: TileDataState
): TileParams(
    baseParams = params.baseParams,
    timeMoment = params.timeMoment,
    api = params.api) {

    var state: TileDataState = state
        private set

    override fun toString(): String {
        return "x=$x, y=$y, state=$state, period=${timeMoment.label}"
    }
}
