package tile

import app.radar.tile.TileParams

/**
 * A tile's image bytes for its params, where its data stands, and when it was loaded and last
 * updated. A tile made from bytes alone counts as loaded.
 */
class Tile2(
    val params: TileParams,
    var state: TileState,
    var data: ByteArray,
) {
    var loadedAt: Long = 0
    var updatedAt: Long = 0

    constructor(params: TileParams, data: ByteArray) : this(params, TileState.STATE_LOADED, data)

    val bytes: ByteArray get() = data

    /** When the data was last loaded or confirmed. */
    val timestamp: Long get() = maxOf(loadedAt, updatedAt)

    fun isLoaded(): Boolean = state == TileState.STATE_LOADED

    fun isLoading(): Boolean = state == TileState.STATE_LOADING

    fun isError(): Boolean = state == TileState.STATE_ERROR
}
