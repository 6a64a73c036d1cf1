/*
 * Maps tiles between zoom levels of a grid where each zoom step doubles x and y. scale crops a
 * lower-zoom tile to the area of one higher-zoom tile, treating tiles as 256 px. getParentParams
 * finds the covering tile at a lower level, and splitToZoom lists every tile covering a tile at a
 * higher level.
 */
package tile

import image.ImageUtils
import app.radar.tile.TileParams

class ZoomTileScaler : TileScaler {


    /**
     * Throws if the target zoom is below the source zoom or below 1. Example: source zoom 3 and
     * target (9,6) at zoom 5 give factor 4, crop size 64 and sub-position (1,2).
     */
    override fun scale(targetParams: TileParams, sourceTile: Tile2): Tile2? {
        val srcZoom = sourceTile.params.zoom
        val targetZoom = targetParams.zoom

        if (!(targetZoom >= srcZoom && targetZoom >= 1)) {
            throw IllegalStateException("Invalid target zoom level")
        }


        val factor = 1 shl (targetZoom - srcZoom);
        val croppedSize = (256 / factor).toInt()


        val x = targetParams.x
        val y = targetParams.y
        val parentTileX = targetParams.x / factor
        val parentTileY = targetParams.y / factor
        // position of the target tile inside its parent tile
        val subTileX = x - parentTileX * factor
        val subTileY = y - parentTileY * factor





        val data =
            ImageUtils.cropTile(sourceTile.data, subTileX, subTileY, croppedSize)

        return Tile2(targetParams, data)
    }


    /**
     * The level must not exceed params.zoom, because the shift distance would be negative.
     * Example: (13,22) at zoom 6 gives (3,5) at level 4.
     */
    override fun getParentParams(params: TileParams, level: Int): TileParams {

        val factor: Int = 1 shl (params.zoom - level)
        val x = (params.x / factor)
        val y = (params.y / factor)
        return TileParams(x, y, level, params.timeMoment, params.api)
    }

    companion object TileSplitter {

        /**
         * Throws Error when the source is deeper than the level, and returns a copy when the
         * levels are equal. Otherwise it returns factor² tiles, x outer and y inner; for example,
         * (3,5) at zoom 4 split to zoom 5 gives (6,10), (6,11), (7,10) and (7,11).
         */
        public fun splitToZoom(sourceParams: TileParams, level: Int): List<TileParams> {
            if (sourceParams.zoom > level) {
                throw Error("Not supported")
            } else if (sourceParams.zoom == level) {
                return listOf(TileParams(sourceParams))
            }

            val factor = (1 shl (level - sourceParams.zoom))
            val result = ArrayList<TileParams>(factor * factor)

            val startX = sourceParams.x * factor

            val startY = sourceParams.y * factor

            for (x in startX until startX + factor) {
                for (y in startY until startY + factor) {
                    result.add(
                        TileParams(
                            x, y, level, sourceParams.timeMoment, sourceParams.api
                        )
                    )
                }
            }

            return result
        }

    }
}
