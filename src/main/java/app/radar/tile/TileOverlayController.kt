package app.radar.tile

import app.core.AnalyticsFacade
import app.core.BuildConfig
import app.core.CrashReporter
import app.core.TimeUtils
import app.prompt.Log2
import app.time.IdleTimer
import app.forecast.ForecaRequestFactory
import app.forecast.RequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import maps.CameraPosition2
import maps.GoogleMap2
import maps.LatLng2
import maps.LatLngRegion
import maps.VisibleRegion2
import maptile.TileMath
import rs.lib.mp.event.Event2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.weather.radar.foreca.model.CapabilitiesData
import tile.Tile2
import tile.MemoryTileCache
import tile.TileListener
import tile.TileRepository
import tiles.DebugTileOverlay
import tiles.MapTileOverlay
import tiles.TileOverlayOptions2

/**
 * Central coordinator for radar overlay behaviour.
 *
 * Responsibilities:
 * - talking to the tile repository and metadata service
 * - mapping capabilities onto time moments and overlay instances
 * - tracking which time moment is currently displayed
 * - driving prefetch / idle-time follow-up loading
 * - exposing UI-friendly events for loading, playback and frame changes
 * - keeping tile-level state in sync via [TileStateRegistry]
 */
class TileOverlayController internal constructor(
    private val myMap: GoogleMap2,
    private val myLocationCategory: LocationCategory,
    private val radarVariant: Int,
    internal val requestFactory: ForecaRequestFactory,
) {

    /** Initial map zoom used to seed logic that needs to remember startup zoom behavior. */
    private val initialZoom = TileMath.zoomLevel(myMap.getCameraPosition().zoom)

    /** Shared tile cache, initialized on creation. */
    private val tileCache = MemoryTileCache.apply { init() }

    /** Request manager shared with the tile repository; also runs the capabilities request. */
    private val requestManager = RequestManager().apply { active = true }

    /** Coordinator responsible for metadata fetch, tile fetch requests, and callback bridging. */
    internal val tileLoader = TileRepository(requestManager, requestFactory)

    /**
     * Registry storing per-tile runtime state.
     * This is the source of truth for "loading / loaded / error" decisions.
     */
    private val tileStates = TileStateRegistry()

    /** Coroutine scope on the main dispatcher used for controller-side asynchronous coordination. */
    internal val scope = CoroutineScope(Dispatchers.Main)

    /** Dynamic layer resolved from the current category and variant. */
    private val radarLayer: RadarLayer
        get() = when (myLocationCategory) {
            LocationCategory.UNITED_STATES -> {
                if (radarVariant == 0) RadarLayer.NWS_RADAR else RadarLayer.FORECA_NA_RADAR
            }
            LocationCategory.AUSTRALIA -> RadarLayer.FORECA_AUSTRALIA_RADAR
            LocationCategory.JAPAN -> RadarLayer.FORECA_JAPAN_RADAR
            LocationCategory.EU -> RadarLayer.FORECA_EU_RADAR
            else -> RadarLayer.FORECA_PRECIP_FORECAST_15MIN
        }

    /** Currently active overlay instances keyed by moment key. */
    private val overlays = HashMap<String, TileOverlayWrapper>()

    /** Last loaded tile data keyed by tile key; used to find tiles in error state. */
    internal val loadedTiles = hashMapOf<String, Tile2>()

    /** Logical time steps available to play / show. */
    private val moments = mutableListOf<TimeMoment>()

    /** Moment currently displayed on the map. */
    private var currentMoment: TimeMoment? = null

    /** Moment restored when overlay data is removed. */
    private var defaultMoment: TimeMoment

    /** Loading overlay kept visible while metadata is loading. */
    private var loadingOverlay: MapTileOverlay? = null

    /** Current integer map zoom. */
    private var zoom: Int = initialZoom

    /** Optional action delayed until the current live overlay is actually ready. */
    private var pendingAction: (() -> Unit)? = null

    /** Time of the last interaction or tile load; idle work waits for it to settle. */
    internal var lastInteractionTime = 0L

    /** Active idle timer, started only when playback is stopped. */
    internal var idleTimer: IdleTimer? = null

    /** Free-floating debug overlay used to visualize tile state/grid when debug mode is enabled. */
    private var debugOverlay: DebugTileOverlay? = null

    /** Map overlay showing [debugOverlay]. */
    private var debugOverlayLayer: MapTileOverlay? = null

    private val frameChanged: Signal<Any?> = Signal()

    private val tilesChanged: Signal<Any?> = Signal()

    /** Fired when metadata/capabilities have been processed and moments are ready. */
    var timeMomentsReady: Signal<Any?> = Signal()
    /** Fired when a fresh load batch begins. */
    var loadRequested: Signal<String> = Signal()
    /** Fired when tile loading is finished. */
    var tilesLoaded: Signal<Any?> = Signal()
    /** Fired when metadata/capabilities request fails. */
    var capabilitiesFailed: Signal<Any?> = Signal()
    /** Fired when playback begins. */
    var playStarted: Signal<Any?> = Signal()
    /** Fired when playback stops. */
    var playStopped: Signal<Any?> = Signal()
    /** Fired whenever the displayed frame index changes. */
    var frameIndexChanged: Signal<Int> = Signal()

    private val idleTick = EventListener<Event2> { tickIdle() }

    /** Whether playback is running. */
    private var playing = false
    /** Frame coroutine driver */
    private var playbackJob: Job? = null

    /** Set once [dispose] has run. */
    internal var disposed: Boolean = false

    /** True while the user is touching the map. */
    internal var touchActive: Boolean = false

    /** Wait time after interactions before triggering background work. */
    private val waitMillis: Long
        get() = 2000

    /** Whether a tile load batch was already announced through [loadRequested]. */
    private var tileLoadStarted = false
    private var zoomListener: ((Int) -> Unit)? = null

    init {
        tileLoader.listener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                scope.launch(block = TileLoadingCoroutine(this@TileOverlayController, params))
            }

            override fun onTileLoaded(tileData: Tile2) {
                scope.launch(block = TileDataUpdateCoroutine(this@TileOverlayController, tileData))
            }
        }
        myMap.uISettings.rotateGesturesEnabled = false
        // The cache TTL is 10 * 60 * 1000 = 600000 ms, which is ten minutes.
        tileCache.setTtl(10 * 60 * 1000L)
        tileCache.setLastUpdate(TimeUtils.currentTimeMillis())
        val moment = TimeMoment(tileCache.getLastUpdate(), radarLayer)
        moments.add(moment)
        currentMoment = moment
        defaultMoment = moment
        Log2.info("YoRadar::TileOverlayController", "init: locationCat=$myLocationCategory")
    }

    /**
     * Show the loading overlay, then load the capabilities or apply the ones
     * already known to the repository.
     */
    fun showOverlays() {
        Log2.debug("YoRadar::TileOverlayController", "showOverlays")
        showLoadingOverlay()
        if (tileLoader.capabilities == null) {
            requestCapabilities()
        } else applyCapabilities(tileLoader.capabilities)
    }

    private fun showLoadingOverlay() {
        if (loadingOverlay == null) {
            // The loading overlay is created once and reused. Later calls only make it visible.
            val staticProvider = ByteArrayTileProvider(tileLoader.loadingTile)
            loadingOverlay = myMap.addTileOverlay(
                TileOverlayOptions2(staticProvider, 0.4f, true, "loading", false)
            )
        }
        loadingOverlay?.setVisible(true)
    }

    /** Return the source currently represented by this controller. */
    fun getSource(): RadarSource {
        return when (myLocationCategory) {
            LocationCategory.UNITED_STATES -> {
                if (radarVariant == 0) RadarSource.NWS_RADAR else RadarSource.FORECA
            }
            else -> RadarSource.FORECA
        }

    }

    /** Return the request count reported by the request manager for diagnostics / UI. */
    fun getTileCount(): Int {
        return requestManager.getPending()
    }

    /** Return the number of tiles currently stored in the cache for diagnostics / UI. */
    fun getCacheCount(): Int {
        return tileCache.count
    }

    /**
     * Activate a time moment and reveal its associated overlay.
     *
     * The previously shown overlay is hidden, the new moment becomes "current",
     * and the idle timer is reset because this interaction should be allowed to
     * trigger prefetch of neighboring frames.
     */
    fun switchTimeMoment(timeMoment: TimeMoment) {
        Log2.debug("YoRadar::TileOverlayController", "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=$currentMoment")
        stopPlayback()
        // Playback is stopped even when the same moment is chosen again.
        if (timeMoment == currentMoment) {
            return // nothing to do
        }
        if (timeMoment != currentMoment) {
            hideCurrentOverlay()
            currentMoment = timeMoment
            showOverlayForCurrent()
        }
        // The interaction time is updated only after a real switch, which delays idle work by the
        // full wait.
        lastInteractionTime = TimeUtils.currentTimeMillis()
        ensureIdleTimer()
    }

    fun findTouchedTile(point: LatLng2, region: LatLngRegion): StatefulTileParams? {
        val coord = TileMath.coordAt(point, region, currentZoom()) ?: return null
        val moment = checkNotNull(currentMoment)
        val params = TileParams(coord, moment, moment.api)
        val tile = tileLoader.getCachedTile(params) ?: return null
        return StatefulTileParams(params, tile.state)
    }

    fun getMoments(): List<TimeMoment> = moments

    fun toggleDebugOverlay() {
        debugOverlayLayer?.let {
            it.setVisible(!it.isVisible())
        }
    }

    /**
     * Increment zoom by one step with clamping through the map API.
     */
    fun zoomIn() {
        val current = currentZoom()
        val zoom = myMap.maxZoom.coerceAtMost(current + 1)
        Log2.debug("YoRadar::TileOverlayController", "zoomIn: zoom to $zoom")
        val position = myMap.getCameraPosition()
        myMap.moveCamera(position.target, zoom)
    }

    /**
     * Decrement zoom by one step with clamping through the map API.
     */
    fun zoomOut() {
        val current = currentZoom()
        // Zoom never goes below 1 here, and zoomIn never goes above the map's maximum.
        val zoom = 1.coerceAtLeast(current - 1)
        Log2.debug("YoRadar::TileOverlayController", "zoomOut: zoom to %d", zoom)
        val position = myMap.getCameraPosition()
        myMap.moveCamera(position.target, zoom)
    }

    /** Whether playback is running. */
    fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Return the next index that can be shown during playback.
     *
     * Playback walks forward through moments and skips frames that have not yet
     * been fully loaded for the current map region.
     */
    private fun nextPlayableIndex(): Int {
        val start = moments.indexOf(currentMoment)
        // When the current moment is the last one, the search wraps to the first frame. For
        // example, with 5 moments and current index 4, it starts at 0.
        var indexToShow = start + 1
        if (indexToShow > moments.size - 1) {
            indexToShow = 0
        }
        // This walks forward from the frame after the current one and wraps to 0 after the last
        // index. If it comes back to the start without finding a ready moment, the current index
        // is returned and the caller keeps the frame. With 4 moments and current index 3, checking
        // begins at index 0.
        while (!isMomentReady(moments[indexToShow])) {
            if (indexToShow == start) {
                return start
            } else if (indexToShow >= moments.size - 1) {
                indexToShow = 0
            } else {
                indexToShow++
            }
        }
        return indexToShow
    }

    /** Check whether the overlay for [moment] already has all visible tiles prepared locally. */
    private fun isMomentReady(moment: TimeMoment): Boolean {
        return hasAllTilesLoaded(moment)
    }

    fun loadInitialTiles() {
        Log2.info("YoRadar::TileOverlayController", "loadInitialTiles")
        // Loading runs from the current moment through the last one, so earlier frames are not
        // requested here. The do-while runs at least once and requires an overlay for every
        // visited moment.
        var index = moments.indexOf(currentMoment) // load not only current but also elements after
        val lastIndex = moments.size - 1
        val tileCoords = visibleTileCoords()
        do {
            val moment = moments[index]
            val overlay = checkNotNull(overlays[toKey(moment)])
            if (!overlay.loadedEvent.value && !overlay.isLoadingTiles()) {
                requestTimeMomentTiles(moment, tileCoords)
            } else {
                // When the current overlay is already loaded or loading, it is reset instead of
                // requested again, which forces the map to redraw it.
                if (currentMoment == moment) {
                    Log2.info("YoRadar::TileOverlayController", "loadInitialTiles: overlay loaded. Resetting overlay ...")
                    overlay.reset()
                }
            }
            index++
        } while (index != lastIndex + 1)
    }

    /**
     * Manually stop playback and start treating the viewport interactively again.
     */
    fun onPauseClick() {
        Log2.debug("YoRadar::TileOverlayController", "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastInteractionTime = TimeUtils.currentTimeMillis()
    }

    fun onPlayClick() {
        Log2.debug("YoRadar::TileOverlayController", "onPlayClick")
        // Starting playback twice is a programming error. The check throws before the guard below
        // is reached.
        check(!playing) { "Already playing" }
        if (playing) return
        sendPlaybackEvent("play")
        playing = true
        // The idle timer is off during playback. stopPlayback paths restart it through
        // onPauseClick or camera changes.
        cancelIdleTimer()
        playStarted.dispatch()
        startPlaybackFrames()
    }

    /** Start the playback timer and announce the current frame index. */
    private fun startPlaybackFrames() {
        schedulePlaybackIfIdle()
        val index = moments.indexOf(currentMoment)
        frameIndexChanged.dispatch(index)
    }

    /** Start the playback loop; it must not be running yet. */
    private fun schedulePlaybackIfIdle() {
        // Only one playback chain may exist. Starting a second one would leave an uncancellable
        // job.
        check(playbackJob == null)
        schedulePlaybackFrameSwitch()
    }

    /** Stop playback frames and trigger correspondent event */
    private fun stopPlayback() {
        // The playback job exists only while playing, so the timer is cancelled just in that case.
        if (playing) {
            Log2.debug("YoRadar::TileOverlayController", "stop")
            playStopped.dispatch(null)
            cancelPlaybackTimer()
        }
        playing = false
    }


    fun onStartTrackingTouch() {
        // idle-time loading is skipped while the user touches the map
        touchActive = true
    }

    fun onStopTrackingTouch() {
        touchActive = false
        // try to load tiles that were held back during touch activity
        scope.launch {
            performWhenIdle()
        }
    }

    fun onTileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * Tear down controller-owned resources.
     *
     * This stops prefetch, detaches tile loader listeners, cancels coroutines,
     * disposes the map wrapper, and clears long-lived local state.
     */
    fun dispose() {
        zoomListener = null
        // The scope is cancelled first so that no coroutine launched from pending callbacks runs
        // against the state being torn down below.
        scope.cancel()
        cancelIdleTimer()
        playStarted.removeAll()
        playStopped.removeAll()
        frameIndexChanged.removeAll()
        stopPlayback()
        tileLoader.listener = null
        tileLoader.release()
        // removeOverlayData clears the overlay map before removeOverlays runs, so the map overlays
        // themselves are not removed by that loop.
        removeOverlayData()
        removeOverlays()
        tileCache.removeTiles(TileFilter())
        tileCache.flush()
        myMap.dispose()
        capabilitiesFailed.removeAll()
        timeMomentsReady.removeAll()
        loadRequested.removeAll()
        tilesLoaded.removeAll()
        loadedTiles.clear()
        debugOverlay?.clear()
        disposed = true
    }

    /** Stop playback. */
    fun pause() {
        stopPlayback()
    }

    /** Force refreshing the currently displayed overlay. */
    fun resetCurrentOverlay() {
        currentMoment?.let { resetTileOverlay(it) }
    }

    /** Pass [bytes] to the tile repository. */
    fun acceptTileBytes(bytes: ByteArray) {
        tileLoader.errorTile = bytes
    }

    /** Pass [bytes] to the tile repository. */
    fun acceptTileMetadataBytes(bytes: ByteArray) {
        tileLoader.loadingTile = bytes
    }

    /** Set the zoom listener callback */
    fun setZoomListener(listener: ((Int) -> Unit)?) {
        zoomListener = listener
    }

    /**
     * Request the capabilities payload; it is applied once the request finishes.
     */
    private fun requestCapabilities() {
        loadRequested.dispatch("caps")
        val request = requestFactory.newCapabilitiesRequest()
        // The listener fires once, and the result is applied on the main scope.
        request.onComplete.addOnce(EventListener<Boolean?> {
            scope.launch(block = CapabilitiesLoadedCoroutine(this, request))
        })
        requestManager.enqueueLoad(request)
    }

    /**
     * Build the list of time positions and create one overlay per moment.
     *
     * Only the current "live" moment is shown initially; the rest are created but
     * hidden until needed.
     */
    internal fun applyCapabilities(data: CapabilitiesData?) {
        // Moments are rebuilt from scratch. buildMomentsForLayer only resolves the current moment,
        // and addOverlay adds each moment to the list.
        moments.clear()
        if (!buildMomentsForLayer(data)) {
            capabilitiesFailed.dispatch(null)
            return
        }
        // The loading overlay is hidden only when at least one moment overlay was created.
        if (buildOverlaysFromCapabilities(data)) {
            loadingOverlay?.setVisible(false)
            afterOverlaysAdded()
        }
    }

    /** Resolve the current moment of the active [radarLayer] from [caps]. Return true if success */
    private fun buildMomentsForLayer(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            capabilitiesFailed.dispatch(null)
            return false
        }

        val layer = radarLayer
        val imageData = caps.getImageData(layer.id)
        val timesData = imageData?.times

        if (imageData == null || timesData == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data for layer ${layer.id}")
            capabilitiesFailed.dispatch(null)
            return false
        }

        if (timesData.getCurrent() == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            capabilitiesFailed.dispatch(null)
            return false
        }

        val available = timesData.available ?: return false
        val indexCurrent = timesData.current
        // An index beyond the available times fails without dispatching capabilitiesFailed. In
        // that case applyCapabilities dispatches it.
        if (indexCurrent > available.size - 1) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: imageData date null for future positions")
            return false
        }

        val time = TimeUtils.parseTime(available[indexCurrent])
        val moment = TimeMoment(time, layer)
        // Only the moment marked isNow gets the loaded listener that releases the pending initial
        // load.
        moment.isNow = true
        defaultMoment = moment
        currentMoment = moment
        return true
    }

    /**
     * Start the idle timer, show the live moment and load the initial tiles
     * once its overlay is ready.
     */
    private fun afterOverlaysAdded() {
        Log2.info("YoRadar::TileOverlayController", "performAfterOverlaysAdded: time moments count ${moments.size}")
        ensureIdleTimer()
        // Without a live moment, timeMomentsReady is never sent and no initial load is queued.
        val moment = moments.firstOrNull { it.isNow } ?: return
        timeMomentsReady.dispatch()
        // showOverlay runs any earlier pending action before the new one is set below. The initial
        // load therefore waits for the live overlay to finish loading or for the next overlay
        // switch.
        showOverlay(moment)
        pendingAction = {
            loadInitialTiles() // load all tiles
        }
    }

    /**
     * Determine whether every visible tile of [moment] is already loaded or failed.
     */
    private fun hasAllTilesLoaded(moment: TimeMoment): Boolean {
        val coords = visibleTileCoords()
        coords.forEach { coord ->
            val tile = tileLoader.getCachedTile(TileParams(coord, moment, moment.api)) ?: return false
            if (!tile.isLoaded() && !tile.isError()) return false
        }
        return true
    }

    /** Create a tile overlay for [time] and register it in the local overlay maps. */
    private fun addOverlay(time: TimeMoment, visible: Boolean): Boolean {
        Log2.debug("YoRadar::TileOverlayController", "addOverlay: time=${time.millis}, visible=$visible")
        val tileProvider = RadarTileProvider(tileLoader, time, time.api, tileStates)
        tileProvider.setHidden(myMap.isInvisibleOverlayTileLoadAllowed)
        if (BuildConfig.isDebug) {
            tileProvider.setErrorListener { error: Throwable ->
                scope.launch(block = ErrorRethrowCoroutine(error))
            }
        }
        moments.add(time)
        // The list is re-sorted after every insert, so indices always follow TimeMomentComparator
        // order.
        if (moments.size > 1) {
            moments.sortWith(TimeMomentComparator())
        }
        val options = TileOverlayOptions2(tileProvider, 0.4f, visible, time.toString())
        val overlay = myMap.addTileOverlay(options)
        // An overlay starts as loaded if its visible tiles are already in the cache.
        val loaded = hasAllTilesLoaded(time)
        val wrapper = TileOverlayWrapper(time.toString(), overlay, loaded)
        overlays[toKey(time)] = wrapper

        if (time.isNow) {
            // When the live overlay becomes loaded, this hands off to onLiveOverlayLoaded, which
            // runs the queued initial load once.
            wrapper.loadedEvent.add { loaded: Boolean? ->
                if (loaded != null && loaded) {
                    onLiveOverlayLoaded()
                }
            }
        }
        tileProvider.setOverlay(wrapper)
        return true
    }

    /** Create tile overlays for all available moments. Returns false if failed or no moments. */
    private fun buildOverlaysFromCapabilities(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            capabilitiesFailed.dispatch(null)
            return false
        }

        val layer = radarLayer
        val imageData = caps.getImageData(layer.id)
        val extent = imageData?.extent
        val timesData = imageData?.times
        val available = timesData?.available

        if (imageData == null || extent == null || timesData == null || available == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data")
            capabilitiesFailed.dispatch(null)
            return false
        }

        if (timesData.getCurrent() == null) {
            Log2.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            capabilitiesFailed.dispatch(null)
            return false
        }

        val maxZoom = extent.maxZoom
        val minZoom = extent.minZoom
        Log2.debug("YoRadar::TileOverlayController", "onCapabilitiesLoaded: setting maxZoom=$maxZoom, minZoom=$minZoom")
        // The zoom limits come from the layer's extent, so the map cannot leave the range where
        // tiles exist.
        myMap.maxZoom = maxZoom
        myMap.minZoom = minZoom

        val moments = MomentBuilder.getTimeline(layer, caps) ?: ArrayList()

        // An empty moment list leaves ok false, which reports failure instead of showing nothing.
        var ok = false
        for (moment in moments) {
            ok = addOverlay(moment, false)
            if (!ok) break
        }
        if (!ok) {
            capabilitiesFailed.dispatch()
            return false
        }

        Log2.debug("YoRadar::TileOverlayController", "onCapabilitiesLoaded: timeMoments=${this.moments.size}, time=${available.size}, current=${timesData.current}")

        // Show current overlay immediately
        val current = checkNotNull(currentMoment)
        showOverlay(current)
        setupCameraListener()
        setupDebugOverlay()

        return moments.isNotEmpty()
    }

    /**
     * Bind the map camera callback so prefetching can react to viewport changes.
     */
    private fun setupCameraListener() {
        myMap.setOnCameraChangeListener(EventListener {
            onCameraChanged(checkNotNull(it))
        })
    }

    /** Switch the frame after a delay, request missing tiles when idle, and schedule the next switch. */
    internal fun schedulePlaybackFrameSwitch() {
        // Each frame reschedules itself, so playbackJob always holds the newest job. Cancelling it
        // stops the chain. Frames advance at most every 350 ms.
        playbackJob = scope.launch {
            delay(350)
            switchAnimationFrame()
            // Missing tiles are requested only when no overlay has pending tile work, so playback
            // never stacks a second batch on a running one.
            if (!anyOverlayLoading()) {
                requestMissingOverlayTiles()
            }
            schedulePlaybackFrameSwitch()
        }
    }

    /**
     * React to camera changes by updating current zoom, stopping playback on zoom
     * change, and resetting the idle timer.
     */
    internal fun onCameraChanged(pos: CameraPosition2) {
        // detect zoom change
        val newZoom = TileMath.zoomLevel(pos.zoom)
        // When the map cannot enforce a minimum zoom itself, the camera is moved back to minZoom
        // here. The listener is detached during the move so the correction does not re-enter this
        // method, then it is reattached.
        if (!myMap.supportsSettingMinMaxZoom && newZoom < myMap.minZoom) {
            val camera = pos.target
            myMap.setOnCameraChangeListener(null)
            // position on revert zoom
            myMap.moveCamera(camera, myMap.minZoom)
            setupCameraListener()
            return
        }
        val zoomChanged = newZoom != zoom
        if (zoomChanged) {
            zoomListener?.invoke(newZoom)
            Log2.debug("YoRadar::TileOverlayController", "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", zoom, newZoom, pos.zoom, zoomChanged)
            zoom = newZoom
            stopPlayback()
            // Zooming out below the startup zoom drops the pending initial load, because it was
            // computed for the startup viewport.
            if (newZoom < initialZoom) {
                pendingAction = null
            }
            // The current moment must be one of the listed moments. Playback and frame indices
            // rely on indexOf returning a real position.
            check(moments.indexOf(currentMoment) != -1) { "Current moment index -1, current=$currentMoment, momentCount=${moments.size}" }
        }
        lastInteractionTime = TimeUtils.currentTimeMillis()
        if (!playing) {
            ensureIdleTimer()
        }
    }

    /** Run any pending action once the live overlay has loaded. */
    internal fun onLiveOverlayLoaded() {
        Log2.info("YoRadar::TileOverlayController", "onLiveOverlayLoaded: hasTask=${pendingAction != null}")
        // The action is cleared before it is invoked, so it runs at most once even if it triggers
        // another load event.
        val action = pendingAction
        if (action != null) {
            pendingAction = null
            action.invoke()
        }
    }

    /**
     * Whether the current zoom lies within the zoom extent of [moment]'s layer.
     */
    private fun isHighResAvailable(moment: TimeMoment): Boolean {
        // This requires processed capabilities that contain image data and an extent for the
        // moment's layer.
        val caps = checkNotNull(tileLoader.capabilities)
        val imageData = checkNotNull(caps.getImageData(moment.api.id))
        val extent = checkNotNull(imageData.extent)
        val zoom = currentZoom()
        // Both zoom limits are inclusive. With extent 3..8, zoom 8 counts as available and zoom 9
        // does not.
        return zoom <= extent.maxZoom && zoom >= extent.minZoom
    }

    /**
     * Show the overlay of [moment], running a pending action first if there is one.
     */
    private fun showOverlay(moment: TimeMoment) {
        Log2.debug("YoRadar::TileOverlayController", "showOverlay: moment=$moment")
        // A pending action is consumed by the first overlay shown after it was set.
        pendingAction?.let {
            pendingAction = null
            it.invoke()
        }
        overlays[toKey(moment)]?.show()
    }

    /** Hide the currently displayed overlay. */
    private fun hideCurrentOverlay() {
        hideOverlay(currentMoment)
    }

    /** Hide the overlay corresponding to [moment], if it exists. */
    private fun hideOverlay(moment: TimeMoment?) {
        Log2.info("YoRadar::TileOverlayController", "hideOverlay: moment=$moment")
        val overlay = overlays[toKey(moment)]
        if (overlay == null) {
            Log2.info("YoRadar::TileOverlayController", "hideOverlay: overlay NOT found!")
            return
        }
        overlay.hide()
    }

    /** Return the current overlay instance or `null` before capabilities are processed. */
    private fun currentOverlay(): TileOverlayWrapper? {
        val key = toKey(currentMoment)
        return overlays[key]
    }

    /** Whether the current overlay is still loading tiles. */
    private fun isCurrentLoading(): Boolean {
        val state = currentOverlay() ?: return false
        return state.isLoadingTiles()
    }

    /**
     * Request the visible tiles of the moment returned by [getMomentToLoad], if any.
     */
    internal fun requestMissingOverlayTiles() {
        val state = getMomentToLoad() ?: return
        Log2.debug("YoRadar::TileOverlayController", "requestMissingOverlayTiles: $state")
        requestTimeMomentTiles(state, visibleTileCoords())
    }

    /**
     * Return the current moment, or, once its overlay is loaded and all its visible
     * tiles are present, the first other moment still missing visible tiles.
     */
    private fun getMomentToLoad(): TimeMoment? {
        val overlay = overlays[toKey(currentMoment)]
            ?: error("Current overlay can't be null overlayCount=\$${overlays.size}, $currentMoment, momentCount=${moments.size}")
        // Until the current overlay is loaded and its visible tiles are present, the current
        // moment itself is returned. After that, the first other moment with missing tiles is
        // returned, or null when all are complete.
        if (overlay.loadedEvent.value) {
            val moment = checkNotNull(currentMoment)
            if (hasAllTilesLoaded(moment)) {
                return moments.firstOrNull { it != currentMoment && !hasAllTilesLoaded(it) }
            }
        }
        return currentMoment
    }

    private fun requestTimeMomentTiles(timeMoment: TimeMoment, visibleTileCoords: List<TileCoord>) {
        Log2.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: $timeMoment")
        val allTestCoords = visibleTileCoords
        Log2.info("YoRadar::TileOverlayController", "requestTimeMomentTiles: visibleTiles=${visibleTileCoords.size}")
        Log2.info("YoRadar::TileOverlayController", "requestTimeMomentTiles: requesting tile load $timeMoment")
        checkNotNull(overlays[toKey(timeMoment)])

        val tileIds = ArrayList<TileParams>(visibleTileCoords.size)
        allTestCoords.forEach { coord ->
            val params = TileParams(coord, timeMoment, timeMoment.api)
            val cached = tileLoader.getCachedTile(params)
            // Tiles already loaded or failed are skipped. A failed tile is fetched again only
            // after invalidateErrorTiles removes it.
            if (cached != null && (cached.isLoaded() || cached.isError())) {
                Log2.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: skipping ${params}")
                return@forEach
            }

            // At the repository's base zoom, tiles are asked for at high resolution, as the tile
            // provider asks for them.
            if (this.currentZoom() == tileLoader.baseZoom) {
                params.isHighRes = true
            }
            tileIds.add(params)
            // Tiles are marked loading before any request starts, so anyOverlayLoading reports
            // work even if a request completes synchronously.
            loadTile(params)
        }

        val listener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                // Callbacks that arrive after dispose are ignored because overlays and states have
                // already been cleared.
                if (disposed) return
                loadTile(params)
            }

            override fun onTileLoaded(tileData: Tile2) {
                if (disposed) return
                onTileDataLoaded(tileData)
            }
        }

        Log2.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: tiles to load ${tileIds.size}")
        tileIds.forEach { id ->
            tileLoader.requestTile(id, listener)
        }
    }

    /**
     * Hide the current overlay, restore the default moment and clear overlays and moments.
     */
    private fun removeOverlayData() {
        Log2.info("YoRadar::TileOverlayController", "removeOverlayData")
        hideOverlay(currentMoment)
        currentMoment = defaultMoment
        overlays.clear()
        moments.clear()
    }

    /** Remove all active overlays from the map and clear the local overlay map. */
    private fun removeOverlays() {
        Log2.info("YoRadar::TileOverlayController", "removeOverlays")
        overlays.values.forEach { it.remove() }
        overlays.clear()
        moments.clear()
    }

    /**
     * Request the given tiles of one moment again; its overlay must not be loading.
     */
    private fun requestHighResTiles(params: List<TileParams>) {
        Log2.debug("YoRadar::TileOverlayController", "requestHighResTiles: ${params.size}")
        // The list must not be empty. All entries are treated as belonging to the first entry's
        // moment.
        val first = params[0].timeMoment
        val key = toKey(first)
        val overlay = checkNotNull(overlays[key])
        // High-res tiles are requested only for an overlay with no pending work, so the two
        // batches cannot overlap.
        check(!overlay.isLoadingTiles()) { "Overlay is already loading" }

        for (tile in params) {
            loadTile(tile)
        }

        val listener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                if (disposed) return
                loadTile(params)
            }

            override fun onTileLoaded(tileData: Tile2) {
                if (disposed) return
                onTileDataLoaded(tileData)
            }
        }
        for (tile in params) {
            tileLoader.requestTile(tile, listener)
        }
    }

    /**
     * Reset the overlay of [timeMoment], if it exists.
     */
    private fun resetTileOverlay(timeMoment: TimeMoment) {
        Log2.debug("YoRadar::TileOverlayController", "resetTileOverlay: moment=$timeMoment")
        val overlay = overlays[toKey(timeMoment)]
        if (overlay == null) {
            Log2.info("YoRadar::TileOverlayController", "resetTileOverlay: overlay NOT found!")
            return
        }
        overlay.reset()
    }

    /**
     * Collect the visible tiles of the current moment whose cached data is outdated.
     */
    private fun collectHighResTileParamsForLoading(): List<TileParams> {
        val visibleTileCoords = visibleTileCoords()
        val moment = checkNotNull(currentMoment)
        val result = mutableListOf<TileParams>()
        var hasLoadingTiles = false
        visibleTileCoords.forEach { tileCoord ->
            val params = TileParams(tileCoord, moment, moment.api)
            val currentTile = tileLoader.getCachedTile(params)
            if (currentTile != null) {
                if (isTileOutdated(currentTile)) {
                    // Outdated tiles are expected to be loaded and never in the error state. Debug
                    // builds throw, and others report the error and still reload the tile.
                    if (tileStates.getState(params) == TileState.ERROR) {
                        val message = "Error stated NOT allowed: $params"
                        if (BuildConfig.isDebug) throw IllegalStateException(message)
                        CrashReporter.report(IllegalStateException(message))
                    }
                    // The tile is asked for at high resolution, which replaces the scaled one;
                    // isTileOutdated skips a high resolution tile.
                    params.isHighRes = true
                    result.add(params)
                }
                val stateOfTileInCache = tileStates.getState(params) == TileState.LOADING
                if (stateOfTileInCache) hasLoadingTiles = true
            }
        }
        if (result.isEmpty()) Log2.info("YoRadar::TileOverlayController",
            "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles"
        )
        return result
    }

    /**
     * Add the debug tile overlay once, in debug builds only.
     */
    private fun setupDebugOverlay() {
        if (BuildConfig.isDebug && debugOverlay == null) {
            val overlayProvider = DebugTileOverlay()
            debugOverlay = overlayProvider
            val overlay = TileOverlayOptions2(overlayProvider, 0.5f, false, "debug")
            debugOverlayLayer = myMap.addTileOverlay(overlay)
        }
    }

    /**
     * Record a loaded tile, update its overlay and announce when loading has finished.
     */
    internal fun onTileDataLoaded(tileData: Tile2) {
        if (disposed) return
        // check registry
        val state = tileData.toTileState()
        // The registry is brought in line with the delivered tile before the overlay is marked,
        // because the overlay's and idle logic's decisions read the registry.
        val registryState0 = tileStates.getState(tileData.params)
        if (registryState0 != state) {
            tileStates.setState(tileData.params, state)
        }
        lastInteractionTime = TimeUtils.currentTimeMillis()

        loadedTiles[MemoryTileCache.tileKey(tileData.params)] = tileData
        val moment = tileData.params.timeMoment
        val overlay = checkNotNull(overlays[toKey(moment)])
        overlay.markTileLoaded(tileData.params)
        val loadingNow = anyOverlayLoading()
        // A tile from a different zoom is recorded but never refreshes the visible overlay. It can
        // still end the batch if nothing else is loading.
        if (tileData.params.zoom != currentZoom()) {
            if (!loadingNow) tilesLoaded.dispatch()
            return
        }
        // A loaded, visible overlay is reset so the map redraws with the new tile.
        if (overlay.loadedEvent.value && overlay.isShown()) {
            resetTileOverlay(moment)
        }
        if (loadingNow) return
        // During playback, tilesLoaded is held back while some moment still lacks visible tiles.
        // Resetting tileLoadStarted lets the next loadTile announce a fresh batch through
        // loadRequested.
        if (!(playing && getMomentToLoad() != null)) {
            Log2.debug("YoRadar::TileOverlayController", "doOnTileDataLoaded: loading finished")
            tilesLoaded.dispatch()
            tileLoadStarted = false
        }
        if (!playing) {
            ensureIdleTimer()
        }
    }

    private fun isTileOutdated(tile: Tile2): Boolean {
        // A low resolution tile counts as outdated after 10 s in debug builds or 60 s otherwise.
        // High resolution tiles never count as outdated, which prevents the same tile being
        // refreshed repeatedly.
        val actualTtl = if (BuildConfig.isDebug) 10 * 1000L else 60 * 1000L
        return tile.isLoaded() && !tile.params.isHighRes && TimeUtils.currentTimeMillis() - tile.timestamp > actualTtl
    }

    internal fun loadTile(tile: TileParams) {
        if (!tileLoadStarted) {
            loadRequested.dispatch("tile")
            tileLoadStarted = true
        }
        // Every requested tile must belong to a moment that has an overlay, or this fails.
        val overlay = overlays[toKey(tile.timeMoment)] ?: error("Overlay null for $tile")
        val currentState = tileStates.getState(tile)
        if (currentState != TileState.LOADING) {
            tileStates.setState(tile, TileState.LOADING)
        }
        overlay.markTileLoading(tile)
    }

    private fun showOverlayForCurrent() {
        showOverlay(checkNotNull(currentMoment))
    }

    fun dumpState() {
        val moment = checkNotNull(currentMoment)
        Log2.info("YoRadar::TileOverlayController", "dumpState: currentMoment$moment")
        val overlay = checkNotNull(currentOverlay())
        Log2.info("YoRadar::TileOverlayController", "dumpState: current overlay $overlay")
        val visibleTileCoords = visibleTileCoords()
        Log2.info("YoRadar::TileOverlayController", "dumpState: visible tiles ${visibleTileCoords.size}")
        visibleTileCoords.forEach { tileCoord ->
            val params = TileParams(tileCoord, moment, moment.api)
            Log2.info("YoRadar::TileOverlayController", "dumpState: tile $params")
            val tileData = tileLoader.getCachedTile(params)
            Log2.info("YoRadar::TileOverlayController", "dumpState: tile data $tileData")
            val coordState = tileStates.getState(params)
            Log2.info("YoRadar::TileOverlayController", "dumpState: registry data $coordState")
        }
    }

    private fun invalidateErrorTiles(params: StatefulTileParams) {
        // drop tiles in error state so the next requests can perform fresh fetches.
        Log2.debug("YoRadar::TileOverlayController", "invalidateErrorTiles: tileParams=$params")
        scope.launch {
            loadRequested.dispatch("refresh")
        }
        // Only tiles in the error state are dropped from the repository. loadedTiles itself is
        // left unchanged.
        loadedTiles.keys.forEach { key ->
            val tile = checkNotNull(loadedTiles[key])
            val tileParams = tile.params
            val tileState = tileStates.getState(tileParams)
            if (tileState == TileState.ERROR) {
                tileLoader.removeTile(tileParams)
            }
        }
        // The overlay of the touched moment is reset so the dropped tiles are requested again.
        resetTileOverlay(params.timeMoment)
    }

    /** Check whether any overlay still has pending tile work. */
    internal fun anyOverlayLoading(): Boolean {
        return overlays.values.any { it.isLoadingTiles() }
    }

    /**
     * Decide whether idle-time work can run after user interaction has settled.
     *
     * The debounce is based on [lastInteractionTime], while touch activity and active
     * tile loads explicitly block new background work.
     */
    private fun tickIdle() {
        check(idleTimer != null) { "RsTimer null" }
        if (idleTimer == null) return
        // The idle timer ticks every 300 ms, but work starts only once 2000 ms have passed since
        // the last interaction or tile load. A tile arriving therefore postpones idle work by
        // another 2 s.
        if (TimeUtils.currentTimeMillis() - lastInteractionTime < waitMillis) return
        if (touchActive) return
        // The timer is stopped while any overlay is loading. onTileDataLoaded restarts it through
        // ensureIdleTimer once loading ends and playback is off.
        if (anyOverlayLoading()) {
            cancelIdleTimer()
            return
        }
        // The tick only decides whether to run. The work itself is launched on the main scope, so
        // it is dropped after dispose cancels the scope.
        scope.launch(block = IdleTickCoroutine(this))
    }

    /**
     * Start the idle timer that drives [tickIdle]; it must not be running yet.
     */
    private fun startIdleTimer() {
        Log2.info("YoRadar::TileOverlayController", "startIdleTimer")
        check(idleTimer == null)
        val idleTimer = IdleTimer(300L)
        this.idleTimer = idleTimer
        idleTimer.onTick.add(idleTick)
        idleTimer.start()
    }

    internal fun performWhenIdle() {
        Log2.info("YoRadar::TileOverlayController", "performWhenIdle")
        val currentOverlay = currentOverlay()
        if (currentOverlay == null) {
            val exception = IllegalStateException("Current overlay null")
            CrashReporter.report(exception)
            return
        }
        if (isCurrentLoading()) {
            Log2.info("YoRadar::TileOverlayController", "performWhenIdle: tiles loading")
            // wait till download is finished
            return
        }
        // The timer is cancelled before the high-res request, so one idle period produces at most
        // one refresh pass. A later interaction starts a new timer.
        cancelIdleTimer()
        val moment = checkNotNull(currentMoment)
        // If the current zoom is outside the layer's extent, nothing is requested and the timer
        // stays cancelled until the next interaction.
        if (!isHighResAvailable(moment)) {
            Log2.info("YoRadar::TileOverlayController", "performWhenIdle: high res NOT available")
            return
        }
        val paramsList = collectHighResTileParamsForLoading()
        if (paramsList.isEmpty()) return
        requestHighResTiles(paramsList)
    }

    internal fun cancelIdleTimer() {
        if (idleTimer == null) return
        Log2.info("YoRadar::TileOverlayController", "cancelIdleTimer")
        idleTimer?.let { timer ->
            timer.stop()
            // Tick listeners are removed so that a stopped timer cannot call tickIdle again.
            timer.onTick.removeAll()
            idleTimer = null
        }
    }

    private fun ensureIdleTimer() {
        // At most one idle timer exists, and startIdleTimer fails if one is already running.
        if (idleTimer != null) return
        startIdleTimer()
    }

    private fun cancelPlaybackTimer() {
        Log2.debug("YoRadar::TileOverlayController", "cancelPlaybackTimer")
        // While playing is true, a playback job must exist.
        val job = checkNotNull(playbackJob)
        job.cancel()
        playbackJob = null
    }

    /**
     * Return the grid of tile coordinates currently intersecting the visible region
     * at the current map zoom.
     */
    private fun visibleTileCoords(): List<TileCoord> {
        val region = visibleRegion()
        val range = TileMath.range(region.latLngBounds, currentZoom())
        // Both corners come from the same zoom as the coordinates built below, so every returned
        // coord carries currentZoom().
        val (coord1: TileCoord, coord2: TileCoord) = range

        val result = mutableListOf<TileCoord>()
        // x runs from the second corner to the first, y from the first to the second
        for (i in coord2.x..coord1.x) {
            for (j in coord1.y..coord2.y) {
                result.add(TileCoord(i, j, currentZoom()))
            }
        }
        return result
    }

    /** Read the concrete visible geographic region from the active map implementation. */
    private fun visibleRegion(): VisibleRegion2 {
        return myMap.getVisibleRegion()
    }

    /** called during switch overlay animation */
    internal fun switchAnimationFrame() {
        if (!playing) {
            Log2.info("YoRadar::TileOverlayController", "switchAnimationFrame: run: playback stopped")
            return
        }
        val indexToShow = nextPlayableIndex()

        val currentIndex = moments.indexOf(currentMoment)
        if (indexToShow == currentIndex) {
            // loading is not finished. try to start after
            Log2.info("YoRadar::TileOverlayController", "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
            return
        }

        Log2.info("YoRadar::TileOverlayController", "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow)
        hideCurrentOverlay()
        currentMoment = moments[indexToShow]
        showOverlayForCurrent()
        frameIndexChanged.dispatch(indexToShow)
    }

    /** Send a lightweight analytics event for playback interactions. */
    private fun sendPlaybackEvent(action: String) {
        val type = getSource().id
        AnalyticsFacade.logEvent(type, mapOf("action" to action))
    }

    /** Return the current rounded map zoom. */
    private fun currentZoom(): Int = TileMath.zoomLevel(myMap.getCameraPosition().zoom)

    companion object {
        /** Key of [moment] in the overlay map. */
        private fun toKey(moment: TimeMoment?): String {
            // The key is the moment's string form. A null moment maps to "null" and matches no
            // overlay.
            return moment.toString()
        }
    }
}
