package tile

import app.radar.tile.TileParams

/**
 * Makes a tile of a higher zoom out of the tile that covers it at a lower zoom.
 */
interface TileScaler {
    fun scale(targetParams: TileParams, sourceTile: Tile2): Tile2?

    fun getParentParams(params: TileParams, level: Int): TileParams
}
