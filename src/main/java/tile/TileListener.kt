package tile

import app.radar.tile.TileParams

/**
 * Told when a tile starts loading and when its data, or its error placeholder, is there.
 */
interface TileListener {
    fun onTileLoading(params: TileParams)

    fun onTileLoaded(tile: Tile2)
}
