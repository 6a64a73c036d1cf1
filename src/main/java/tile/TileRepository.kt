/*
 * Serves radar map tiles from a shared in-memory cache, downloading tiles it lacks and deriving
 * others by cropping or merging cached ones. getTile tries these sources in order: a usable cached
 * tile, then merged subtiles at the layer's minimum zoom, then a crop from a loaded lower-zoom
 * ancestor, and otherwise loadTile, which queues downloads. The request manager's callback runs on
 * the main-thread scope and stores each finished download. It then fills any tiles waiting on it
 * and drops its pending entry. Two TileIndex maps record those waits: waitingTiles links a
 * base-zoom download to the low-resolution tiles it serves, and tileHierarchy links a tile below
 * minimum zoom to the subtiles fetched for it.
 */
package tile

import app.core.BuildConfig
import app.core.TimeUtils
import app.forecast.ForecaRequestFactory
import app.forecast.RequestManager
import image.ImageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prompt.Log2
import app.radar.tile.TileParams
import app.radar.request.TileRequest
import rs.weather.radar.foreca.model.CapabilitiesData

class TileRepository internal constructor(
    private val requestManager: RequestManager, private val requestFactory: ForecaRequestFactory
) {


    /**
     * Launched work runs on Dispatchers.Main, so download callbacks update the cache and the index
     * maps on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Per-layer extents give the minimum zoom. While this is null, every zoom counts as supported.
     */
    var capabilities: CapabilitiesData? = null


    /**
     * Receives onTileLoading when work for a tile starts, and onTileLoaded for each downloaded,
     * cropped, merged or failed tile. release clears it.
     */
    var listener: TileListener? = null

    private var released = false

    /**
     * Low-resolution tiles above this zoom are fetched at this zoom and cropped down.
     */
    val baseZoom = 4
    private var scaler: TileScaler = ZoomTileScaler()

    /**
     * Every store, lookup and removal in this class goes through this one cache object.
     */
    private var cache: TileCache = MemoryTileCache.instance

    private val waitingTiles = TileIndex()
    private val tileHierarchy = TileIndex()

    /**
     * Placeholder images for tiles in the loading and error states. Both are empty until a caller
     * sets them.
     */
    var loadingTile: ByteArray = byteArrayOf()
    var errorTile: ByteArray = byteArrayOf()

    /**
     * Keyed by keyOf. An entry is added before its request is enqueued and removed after the
     * callback finishes, so a repeat request for the same key is skipped meanwhile.
     */
    private val pendingRequests = HashMap<String, TileRequest>()


    init {
        requestManager.listener = object : RequestManager.RequestListener {


            // Order matters here. The downloaded tile must be cached first, because the
            // bigger-zoom step reads it with checkNotNull and the smaller-zoom step checks each
            // subtile in the cache. The pending key goes last, so duplicates stay blocked during
            // processing.
            override fun onRequest(request: TileRequest) {
                scope.launch {
                    Log2.debug(
                        TAG, "onDownloadFinished: %s", request.params
                    )


                    processDownloadedTile(request)
                    updateWaitingBiggerZoomRequests(request)
                    updateWaitingSmallerZoomRequests(request)
                    pendingRequests.remove(keyOf(request.params))
                }
            }

        }
    }


    private fun storeTile(tile: Tile2) {
        cache.put(tile)
    }


    /**
     * Caches and reports the downloaded tile as high-res. If the download failed but a loaded tile
     * is already cached, that tile is kept and only its updatedAt is refreshed. Otherwise
     * buildTile stores either a loaded tile or an error tile.
     */
    private fun processDownloadedTile(request: TileRequest) {
        val isSuccess: Boolean = request.isSuccess

        val tileData: ByteArray? = request.data

        val tileParams =
            request.params
        tileParams.isHighRes = true

        // a failed download keeps an already loaded tile
        var tile = getCachedTile(tileParams)
        if (!isSuccess && tile != null && tile.isLoaded()) {
            tile.updatedAt = TimeUtils.nowGmt()

        } else {
            tile = buildTile(
                isSuccess, tileData, tileParams
            )

        }
        listener?.onTileLoaded(tile)
    }

    /**
     * Crops the finished base-zoom tile into each low-res tile that waited on it. If the download
     * failed or returned empty data, each waiter gets a stored error tile instead. Example: base
     * tile (3,5) at zoom 4 and waiter (13,22) at zoom 6 give factor 4, sub-position (1,2) and a 64
     * px crop.
     */
    private suspend fun updateWaitingBiggerZoomRequests(request: TileRequest) {


        val isSuccess: Boolean = request.isSuccess
        val tileData: ByteArray? = request.data
        val tileParams: TileParams =
            request.params

        val waitingParams = waitingTiles.getChildren(tileParams)
        if (waitingParams == null || waitingParams.isEmpty()) {
            return
        }

        withContext(Dispatchers.Main) {
            Log2.debug(
                TAG,
                "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests %d",
                request.params, waitingParams.size

            )
            var loggGen = true

            var genTiles = 0
            for (waitingParam in waitingParams) {

                // Starts as a stored error tile, so the failure path is already cached and only
                // needs reporting.
                var tile: Tile2 = buildTile(false, null, waitingParam)

                if (isSuccess && tileData != null && tileData.isNotEmpty()) {
                    if (loggGen) {
                        Log2.debug(
                            TAG,
                            "updateWaitingBiggerZoomRequestsTileData: generating tile for: %s",
                            waitingParam
                        )
                        loggGen = false
                    }
                    // Present because processDownloadedTile has just stored a loaded tile for
                    // these params on success.
                    val bigger = checkNotNull(cache.get(tileParams))

                    tile = checkNotNull(
                        scaler.scale(
                            waitingParam,
                            bigger
                        )
                    )

                    removeTile(waitingParam)
                    storeTile(tile)
                    genTiles++
                }
                listener?.onTileLoaded(tile)

            }
            Log2.debug(
                TAG,
                "updateWaitingBiggerZoomRequestsTileData: %s, processing awaiting requests finished. Generated tiles %d",
                request.params,
                genTiles
            )

        }

        // Cleared after the loop so a later download of the same base tile does not reprocess
        // these waiters.
        waitingTiles.remove(tileParams)
    }

    /**
     * Runs when the finished tile is a recorded subtile of a tile below minimum zoom. Once every
     * recorded subtile is cached and not loading, it merges the parent, or stores an error parent
     * if any subtile failed. A subtile that is still missing or loading stops the check, and that
     * subtile's own callback repeats it later.
     */
    private fun updateWaitingSmallerZoomRequests(request: TileRequest) {


        val params = request.params
        val superTile =
            tileHierarchy.getParent(params)
        if (superTile == null) {

            return
        }

        val subTiles = tileHierarchy.getChildren(superTile)
        if (subTiles == null) {
            return
        }


        val allSubTiles: MutableList<Tile2> = ArrayList()

        var allFinished = true
        var errorFlag = false

        for (subParams in subTiles) {
            val tile = getCachedTile(subParams)

            if (tile == null || tile.isLoading()) {
                allFinished = false
                break
            }

            if (tile.isError()) {
                errorFlag = true
            }
            allSubTiles.add(tile)
        }


        if (!allFinished) {
            return
        }

        Log2.info(
            TAG,
            "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
            superTile
        )

        var tileData: ByteArray? = null

        if (!errorFlag) {

            Log2.debug(
                TAG, "updateWaitingSmallerZoomRequestsTileData: creating tile %s", superTile
            )

            // Merges the full min-zoom set, not just the recorded subtiles, because subtiles that
            // were already cached were never recorded. If any of them is not loaded, it returns
            // without building the parent.
            val minZoomTiles = getSubtilesAtMinZoom(superTile)
            val minZoomTileData: MutableList<Tile2> = java.util.ArrayList(minZoomTiles.size)
            for (minZoomTile in minZoomTiles) {
                val cachedMinZoomTile = cache.get(minZoomTile)
                if (cachedMinZoomTile == null || !cachedMinZoomTile.isLoaded()) {
                    return
                }
                minZoomTileData.add(cachedMinZoomTile)
            }

            tileData = ImageUtils.mergeTiles(minZoomTileData)


        }

        val tile = buildTile(!errorFlag, tileData, superTile) // includes save
        superTile.isHighRes = true
        listener?.onTileLoaded(tile)
        waitingTiles.remove(superTile)
    }


    /**
     * Calls getTile, which may start downloads. The listener is called here only when the tile is
     * already loaded and its high-res flag matches the request. Later results arrive through the
     * repository listener.
     */
    fun getTileWhenReady(params: TileParams, listener: TileListener) {
        val tile = getTile(params)
        if (tile != null && tile.isLoaded() && params.isHighRes == tile.params.isHighRes) {
            listener.onTileLoaded(tile)
        }
    }

    /**
     * Gets the tile, starting its download when it is needed, and tells [listener] at once when
     * it is already there.
     */
    fun requestTile(params: TileParams, listener: TileListener) {
        getTileWhenReady(params, listener)
    }

    fun removeTile(tileParams: TileParams) {
        cache.remove(tileParams)
    }


    /**
     * A loaded high-res tile serves any request, but a loaded low-res tile only serves a low-res
     * request.
     */
    private fun isUsableTile(params: TileParams): Boolean {
        val cachedTile = cache.get(params)
        return (cachedTile != null && cachedTile.isLoaded() && (cachedTile.params.isHighRes || params.isHighRes == cachedTile.params.isHighRes))
    }

    /**
     * Example: with minZoom 6, a zoom 4 tile is unsupported and is built from 16 zoom 6 subtiles.
     */
    private fun isZoomSupported(params: TileParams): Boolean {
        // A missing capability or extent gives no minimum zoom to build from, so the tile is
        // loaded at its own zoom.
        val minZoom = capabilities?.getImageData(params.api.layerName)?.extent?.minZoom
            ?: return true

        return minZoom <= params.zoom

    }

    /**
     * Callers reach this only after isZoomSupported returned false, which needs capabilities,
     * image data and extent all present. The tile's zoom is then below minZoom, so splitToZoom
     * does not throw.
     */
    private fun getSubtilesAtMinZoom(params: TileParams): List<TileParams> {
        val imageData = checkNotNull(checkNotNull(capabilities).getImageData(
            params.api.layerName
        ))
        val minZoom = checkNotNull(imageData.extent).minZoom
        return ZoomTileScaler.splitToZoom(params, minZoom)
    }

    /**
     * Crops the tile from its cached parent. If that parent is no longer loaded, it returns an
     * unstored error tile.
     */
    private fun generateTile(params: TileParams, parentTileParams: TileParams): Tile2 {
        val source = checkNotNull(cache.get(parentTileParams))

        if (source.isLoaded()) {
            Log2.debug(TAG, "getTile: generating tile for: %s", params)
            return checkNotNull(
                scaler.scale(
                    params,
                    source
                )
            )

        } else {
            return Tile2(params, TileState.STATE_ERROR, errorTile)
        }

    }

    /**
     * Example: (100,40) at zoom 7 gives factor 8, so it maps to (12,5) at zoom 4, marked high-res
     * because it will be downloaded.
     */
    private fun toBaseZoomParams(params: TileParams): TileParams {
        val newParam = scaler.getParentParams(params, baseZoom)
        newParam.isHighRes = true
        return newParam
    }

    /**
     * A successful build needs non-null data, because checkNotNull throws otherwise. A failed
     * build uses errorTile. Either way the tile is stored.
     */
    private fun buildTile(success: Boolean, data: ByteArray?, params: TileParams): Tile2 {

        var rawData: ByteArray

        if (success) {

            rawData = checkNotNull(data)
        } else {
            rawData = errorTile
        }

        val tile = Tile2(params, rawData)

        if (success) {
            tile.loadedAt = TimeUtils.nowGmt()
            tile.state = TileState.STATE_LOADED
        } else {
            tile.state = TileState.STATE_ERROR
        }
        storeTile(tile)
        return tile
    }

    /**
     * Returns null unless every min-zoom subtile is cached, loaded and not an error. The merged
     * tile is not stored here; getTile stores it.
     */
    private fun createHigherResTile(params: TileParams): Tile2? {
        val subTileParams: List<TileParams> = getSubtilesAtMinZoom(params)
        val subTiles: MutableList<Tile2> = ArrayList(subTileParams.size)

        var subTilesLoaded = true
        for (subParam in subTileParams) {
            val subTile = cache.get(subParam)
            if (subTile == null || !subTile.isLoaded() || subTile.isError()) {
                subTilesLoaded = false
                break
            }
            subTiles.add(subTile)
        }

        if (!subTilesLoaded) {
            return null
        }

        val data = ImageUtils.mergeTiles(subTiles)
        Log2.info(
            TAG, "getHigherResTileData: creating tile %s", params
        )
        return Tile2(params, data)
    }


    private fun requestTileDownload(params: TileParams) {
        var downloadParams = params


        // a low resolution tile above the base zoom is loaded at the base zoom and scaled
        if (!params.isHighRes && params.zoom > baseZoom) {
            listener?.onTileLoading(params)
            val baseZoomParams = toBaseZoomParams(params)
            waitingTiles.add(baseZoomParams, params)
            downloadParams = baseZoomParams
        }

        // Checked after redirecting to the base zoom. This way, many low-res tiles under one base
        // tile share a single download, while each is still added to waitingTiles.
        if (pendingRequests.containsKey(
                keyOf(downloadParams)
            )
        ) {
            return
        }

        val requiredParams: MutableList<TileParams> = ArrayList()
        requiredParams.add(downloadParams)

        // Uses the original params, not downloadParams. When the zoom is unsupported, the list
        // holds only the min-zoom subtiles that are neither loaded nor already pending, and each
        // one is linked to params in tileHierarchy.
        val zoomSupported = isZoomSupported(params)
        if (!zoomSupported) {

            requiredParams.clear()
            listener?.onTileLoading(params)

            val subtilesAtMinZoom = getSubtilesAtMinZoom(params)
            for (subTileParams in subtilesAtMinZoom) {
                subTileParams.isHighRes = true
                val cachedSubTile = cache.get(subTileParams)
                if ((cachedSubTile == null
                            || !cachedSubTile.isLoaded())  // tile not yet loaded
                    && !pendingRequests.containsKey(
                        keyOf(subTileParams)
                    )
                ) {
                    requiredParams.add(subTileParams)
                    tileHierarchy.add(params, subTileParams)
                }
            }
        }

        for (tileParams in requiredParams) {
            Log2.debug(
                TAG, "downloadTile: %s", tileParams
            )


            listener?.onTileLoading(tileParams)

            val request = requestFactory.newDataRequest(tileParams)

            // Registered before enqueueing, so a repeat call for this key returns early at the
            // check above.
            pendingRequests[keyOf(
                tileParams
            )] = request

            requestManager.enqueueRequest(request)
        }
    }


    /**
     * Starts the download, then returns the cached tile. A missing or error tile is replaced by a
     * stored loading placeholder, so a retry shows as loading.
     */
    private fun loadTile(params: TileParams): Tile2? {

        requestTileDownload(params)

        var tile = cache.get(params)
        if (tile == null || tile.isError()) {
            tile = Tile2(
                params, TileState.STATE_LOADING, loadingTile
            )
            storeTile(tile)
        }
        return tile

    }


    /**
     * Walks down one zoom at a time and returns the first loaded ancestor. For zoom 6 with
     * baseZoom 4 it checks zooms 5, 4 and 3. It returns null for a null tile or a zoom at or below
     * baseZoom.
     */
    private fun findLoadedParent(params: TileParams?): TileParams? {
        if (params == null) {
            return null
        }


        if (params.zoom <= baseZoom) {
            return null
        }



        var zoom = params.zoom
        while (zoom >= baseZoom) {
            zoom -= 1
            val parentParams = scaler.getParentParams(params, zoom)
            val parentOfParentTile = cache.get(parentParams)
            if (parentOfParentTile != null && parentOfParentTile.isLoaded()) {
                return parentParams
            }
        }


        return null
    }



    /**
     * Detaches both listeners, so download callbacks no longer run the handlers above and results
     * no longer reach the caller.
     */
    fun release() {
        released = true
        pendingRequests.clear()
        listener = null
        requestManager.listener = null
    }

    fun getCachedTile(params: TileParams): Tile2? {
        return cache.get(params)
    }

    /**
     * A cached error tile is returned without a retry only when no loaded ancestor exists.
     * Otherwise a download is skipped only for a low-res tile with a loaded ancestor, which is
     * cropped instead. Example: a low-res zoom 6 tile whose zoom 4 ancestor is loaded is cropped
     * and not downloaded.
     */
    fun getTile(params: TileParams): Tile2? {
        val debugMode = BuildConfig.isDebug



        val usable = isUsableTile(params)
        if (usable) {
            return cache.get(params)
        }

        val parentParams = findLoadedParent(params)



        var cachedTile = cache.get(params)

        if (cachedTile != null && cachedTile.isError() && parentParams == null) {
            return cachedTile
        }


        var loadNeeded = !(parentParams != null && !params.isHighRes)

        var tile = cachedTile // default

        val zoomSupported = isZoomSupported(params)
        if (!zoomSupported) {
            val higherResTile = createHigherResTile(params)
            if (higherResTile == null) {
                loadNeeded = true
            } else {
                // Marking the request high-res stops the crop step below from replacing the merged
                // tile.
                params.isHighRes = true
                storeTile(higherResTile)
                tile = higherResTile
                loadNeeded = false
            }
        }


        // An error tile from generateTile is not stored. If a load follows, loadTile's result
        // replaces it.
        if (parentParams != null && !params.isHighRes) {
            tile = generateTile(params, parentParams)
            if (tile.isLoaded()) {
                storeTile(tile)
            }
        }

        if (loadNeeded) {
            tile = loadTile(params)
        }

        return tile
    }

    companion object RequestKeys {
        private const val TAG = "YoRadar::TileRepository"

        /**
         * Builds x_y_zoom_time, for example "3_5_4_" followed by the time. isHighRes and api are
         * not part of the key.
         */
        private fun keyOf(params: TileParams): String {
            val timeMoment: String = params.timeMoment.toString()
            val x = params.x
            return "" + x + "_" + params.y + "_" + params.zoom + "_" + timeMoment
        }
    }
}
