package tiles

import maps.TileProvider

/**
 * How a tile overlay is added: its tile source, transparency, visibility and a name for logs.
 * Deferred tiles are read on the main thread, which the map's tile thread waits for; a source that
 * may be read on any thread is added with deferredTiles false.
 */
class TileOverlayOptions2(
    val tileSource: TileProvider,
    val transparency: Float,
    val visible: Boolean,
    val name: String,
    val deferredTiles: Boolean = true,
)
