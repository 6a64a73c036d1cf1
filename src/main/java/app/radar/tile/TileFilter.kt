package app.radar.tile

import tile.Tile2
import tile.TileCache2

class TileFilter internal constructor() : TileCache2.Filter {
    /**
     * Accepts only tiles that are not yet loaded.
     */
    override fun accepts(tileData: Tile2): Boolean = !tileData.isLoaded()
}
