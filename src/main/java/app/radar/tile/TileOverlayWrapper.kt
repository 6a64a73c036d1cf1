/*
 * Wraps one map tile overlay and tracks which of its tiles are still loading. markTileLoading and
 * markTileLoaded maintain a map keyed by x_y_zoom and flip the observable loaded flag: it is false
 * while any tile is pending and true once the map empties. A tile that finishes after the overlay
 * was shown sets needsReset, and the next show() then clears the overlay's tile cache. validate()
 * requires that the loaded flag and an empty pending map always agree.
 */
package app.radar.tile

import app.prompt.Log2
import tiles.MapTileOverlay
import rs.lib.mp.event.ObservableValue

class TileOverlayWrapper(
    private val id: String,
    private val overlay: MapTileOverlay,
    loaded: Boolean,
) {
    /**
     * Becomes true when show() turns an invisible overlay visible.
     */
    private var shown = false
    var loadedEvent: ObservableValue<Boolean> = ObservableValue(true)
        private set
    private var needsReset = false
    private val loadingTileMap = HashMap<String, TileParams>()

    /**
     * Replaces the initial true with the caller's starting state.
     */
    init {
        loadedEvent.value = loaded
    }

    private fun applyVisibility(visible: Boolean) {
        overlay.setVisible(visible)
    }

    /**
     * Throws when the flag and the map disagree: not loaded with nothing pending, or loaded with
     * tiles still pending.
     */
    private fun validate() {
        if (!loadedEvent.value && loadingTileMap.isEmpty()) {
            throw IllegalStateException("Validation failed for $id")
        } else if (loadedEvent.value && loadingTileMap.isNotEmpty()) {
            throw IllegalStateException("Validation failed for $id")
        }
    }

    fun hide() {
        Log2.log("YoRadar::TileOverlayWrapper", "hide: $id")
        applyVisibility(false)
    }

    fun isLoadingTiles(): Boolean = loadingTileMap.isNotEmpty()

    fun isShown(): Boolean = shown

    fun isVisible(): Boolean = overlay.isVisible()

    fun remove() {
        overlay.remove()
    }

    fun reset() {
        Log2.log("YoRadar::TileOverlayWrapper", "reset: $id")
        overlay.clearTileCache()
        needsReset = false
    }

    fun setNeedsReset(needsReset: Boolean) {
        this.needsReset = needsReset
    }

    fun markTileLoaded(tileParams: TileParams) {
        // Read before removal, so a reset is still flagged when this call empties the map.
        val isNotEmpty = loadingTileMap.isNotEmpty()
        // Removing a key that is not present changes nothing.
        loadingTileMap.remove(tileKey(tileParams))
        if (loadingTileMap.isEmpty() && !loadedEvent.value) {
            loadedEvent.value = true
            Log2.log("YoRadar::TileOverlayWrapper", "setTileLoaded: %s. All tiles loaded", tileParams.timeMoment)
        }
        // A tile finishing after the overlay has been shown marks it for reset on the next show().
        if (shown && isNotEmpty) {
            needsReset = true
        }
        validate()
    }

    fun markTileLoading(params: TileParams) {
        // A repeated request for the same x, y and zoom replaces the earlier entry, so one
        // markTileLoaded clears it.
        loadingTileMap[tileKey(params)] = params
        if (loadedEvent.value) {
            Log2.log(
                "YoRadar::TileOverlayWrapper",
                "setTileLoading: %s. Overlay loading ...",
                params.timeMoment,
            )
        }
        // Set after the log check, so the message appears only on the change from loaded to
        // loading.
        loadedEvent.value = false
        validate()
    }

    fun show() {
        val currentNeedsReset = needsReset
        val currentVisible = isVisible()
        Log2.log(
            "YoRadar::TileOverlayWrapper",
            "show: $id visible=$currentVisible, needsReset=$currentNeedsReset",
        )
        if (!currentVisible) {
            applyVisibility(true)
            shown = true
        }
        // The reset runs even if the overlay was already visible, and it clears needsReset.
        if (currentNeedsReset) {
            reset()
        }
    }

    companion object {
        /**
         * Time moment and layer are left out of the key. For example, x 3, y 5, zoom 7 gives
         * "3_5_7".
         */
        fun tileKey(tileParams: TileParams): String =
            "${tileParams.x}_${tileParams.y}_${tileParams.zoom}"
    }

    override fun toString(): String =
        "loaded=" + loadedEvent.value + ",shown=" + shown + ",visible=" + isVisible() + ",loadingTileMap=" + loadingTileMap
}
