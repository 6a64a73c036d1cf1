/*
 * Cache filter that accepts only tiles whose data has not finished loading.
 */
package app.radar.tile

import tile.Tile2
import tile.MemoryTileCache

class TileFilter internal constructor() : MemoryTileCache.Filter {
    override fun accepts(tileData: Tile2): Boolean = !tileData.isLoaded()
}
