package app.radar.request

import app.radar.tile.TileParams

/**
 * The download of one tile's image bytes.
 */
abstract class TileRequest(val params: TileParams) : BaseRequest<ByteArray>()
