/*
 * Supplies radar tile bytes to the map for one time moment and radar layer. Each request becomes a
 * TileParams. Depending on load mode and overlay visibility, the provider returns the repository's
 * loading tile, a cached tile only, or a tile fetched from the repository. It records the fetched
 * tile's state in the shared TileStateRegistry. An overlay that is invisible but not hidden is
 * served from cache only, and a cache miss flags the overlay for reset.
 */
package app.radar.tile

import app.core.BuildConfig
import app.prompt.Log2
import maps.TileProvider
import tile.TileRepository

class RadarTileProvider(
    private val tileRepository: TileRepository,
    private val timeMoment: TimeMoment,
    private val api: RadarLayer,
    private val stateRegistry: TileStateRegistry,
    private var overlay: TileOverlayWrapper? = null
) : TileProvider {
    private var onTileListener: Function1<TileParams, Unit>? = null
    private var errorListener: Function1<Throwable, Unit>? = null
    /**
     * Starts true, so getTile skips the cache-only branch until setHidden(false) is called.
     */
    private var hidden: Boolean = true
    private var loadMode: LoadMode = LoadMode.ALLOW_ALL
    /**
     * Zero-length array returned whenever no tile data is available.
     */
    private val emptyTile = byteArrayOf()

    fun setErrorListener(callback: Function1<Throwable, Unit>?) {
        errorListener = callback
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    fun setOverlay(overlay: TileOverlayWrapper?) {
        this.overlay = overlay
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        val params = TileParams(x, y, zoom, timeMoment, api)
        onTileListener?.invoke(params)
        // In loading-only mode, every request gets the placeholder loading tile before any
        // visibility or cache check.
        if (loadMode == LoadMode.LOADING_TILES_ONLY) {
            return tileRepository.loadingTile
        }
        val overlay2 = overlay
        // With no overlay attached the tile counts as visible, so it is fetched normally.
        val isVisible = if (overlay2 == null) true else overlay2.isVisible()
        Log2.log("RadarTileProvider", "getTile: %s for overlay %s", params, overlay)
        // Invisible but not hidden: serve only what is already cached, with no repository load.
        if (!isVisible && !hidden) {
            val cachedTile = tileRepository.getCachedTile(params)
            if (cachedTile == null) {
                Log2.log("RadarTileProvider", "getTile: skipping tile load. Overlay is invisible.")
                // The next show() on this overlay will then clear its tile cache.
                overlay?.setNeedsReset(true)
                return emptyTile
            }
            Log2.log("RadarTileProvider", "getTile: state=%s", cachedTile.state)
            return cachedTile.bytes
        }
        // Requests at the repository's base zoom are marked high-res, so once loaded they map to
        // LOADED_HIGH_RES. For example, with baseZoom 6, zoom 6 is high-res and zoom 7 is not.
        if (tileRepository.baseZoom == zoom) {
            params.isHighRes = true
        }
        val tile = tileRepository.getTile(params)
        // With assertions enabled a missing tile is fatal; otherwise it is logged and an empty
        // tile is returned.
        if (BuildConfig.ASSERTIONS_ENABLED && tile == null) {
            throw IllegalStateException(("getTile: tile data empty for " + params).toString())
        }
        if (tile == null) {
            Log2.error("RadarTileProvider", "getTile: tile data empty")
            return emptyTile
        }
        // Writes only when the state differs; the registry itself rejects moves from a loaded
        // state to a lower one.
        if (stateRegistry.getState(params) != tile.toTileState()) {
            stateRegistry.setState(params, tile.toTileState())
        }
        Log2.log("RadarTileProvider", "getTile: state=%s", tile.state)
        return tile.bytes
    }

    enum class LoadMode  {
        LOADING_TILES_ONLY,
        ALLOW_ALL
    }

    companion object
}
