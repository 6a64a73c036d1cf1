package tile

/**
 * Where a tile's data stands: being loaded, loaded, or failed.
 */
enum class TileState {
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR,
}
