package tile

import app.radar.tile.TileParams

/**
 * Keeps tiles by their params.
 */
interface TileCache {
    fun get(params: TileParams): Tile2?

    fun put(tile: Tile2)

    fun remove(params: TileParams)
}
