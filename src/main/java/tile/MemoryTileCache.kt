package tile

import app.core.TimeUtils
import app.radar.tile.TileParams

/**
 * The radar's tile cache, shared by the screens: tiles by position, zoom, time and layer. Loaded
 * tiles older than the time to live are dropped by flush().
 */
object MemoryTileCache : TileCache {
    private val tiles = HashMap<String, Tile2>()
    private var ttl = Long.MAX_VALUE
    private var lastUpdate = 0L

    val instance: TileCache get() = this

    val count: Int get() = tiles.size

    /**
     * Makes the cache ready for a radar screen: the loaded tiles that outlasted the last screen
     * stay, less those that have since passed their time to live.
     */
    fun init() {
        flush()
    }

    fun setTtl(ttl: Long) {
        this.ttl = ttl
    }

    fun setLastUpdate(time: Long) {
        lastUpdate = time
    }

    fun getLastUpdate(): Long = lastUpdate

    override fun get(params: TileParams): Tile2? = tiles[tileKey(params)]

    override fun put(tile: Tile2) {
        tiles[tileKey(tile.params)] = tile
    }

    override fun remove(params: TileParams) {
        tiles.remove(tileKey(params))
    }

    fun removeTiles(filter: Filter) {
        tiles.values.removeAll { filter.accepts(it) }
    }

    fun flush() {
        val now = TimeUtils.currentTimeMillis()
        tiles.values.removeAll { it.isLoaded() && now - it.timestamp > ttl }
    }

    fun tileKey(params: TileParams): String =
        "${params.x}_${params.y}_${params.zoom}_${params.timeMoment.millis}_${params.api.id}"

    /**
     * Picks tiles out of the cache.
     */
    interface Filter {
        fun accepts(tileData: Tile2): Boolean
    }
}
