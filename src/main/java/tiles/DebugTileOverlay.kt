package tiles

import cache.Cache
import maps.TileProvider
import tilegen.DebugTileDrawer

class DebugTileOverlay : TileProvider {
    companion object {
        /**
         * The separators keep keys distinct: (1, 23) and (12, 3) give different strings.
         */
        private fun buildKey(x: Int, y: Int, zoom: Int): String = "$x, $y, $zoom"
    }

    private val cache = Cache<String, ByteArray>()

    fun clear() {
        cache.clear()
    }

    /**
     * Each x, y and zoom is drawn once and then served from the cache until clear().
     */
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        val key = buildKey(x, y, zoom)
        return cache.get(key)
            ?: DebugTileDrawer.draw(x, y, zoom).also { cache.put(key, it) }
    }
}
