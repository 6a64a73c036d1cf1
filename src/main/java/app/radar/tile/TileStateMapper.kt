/*
 * Derives a tile's display state from its load status. It checks loaded first, then error, then
 * loading. A loaded tile is split by its params' high-res flag.
 */
package app.radar.tile

import tile.Tile2

fun Tile2.toTileState(): TileState =
    if (isLoaded() && params.isHighRes) {
        TileState.LOADED_HIGH_RES
    } else if (isLoaded() && !params.isHighRes) {
        TileState.LOADED_LOW_RES
    } else if (isError()) {
        TileState.ERROR
    } else if (isLoading()) {
        TileState.LOADING
    } else {
        TileState.DEFAULT
    }
