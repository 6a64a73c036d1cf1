package app.radar.tile

/**
 * What the map shows for a tile: nothing yet, the loading placeholder, a tile scaled up from a
 * lower zoom, the tile at its own resolution, or the error placeholder.
 */
enum class TileState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR,
}
