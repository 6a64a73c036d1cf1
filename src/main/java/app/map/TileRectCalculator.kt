/*
 * Maps a tile's x, y and zoom to its on-screen rectangle: TileMath gives the geographic bounds,
 * the projection converts the north-west and south-east corners, and each side is pulled inward by
 * Sizes.quarterSize.
 */
package app.map

import android.graphics.RectF
import app.radar.tile.TileCoord
import app.size.Sizes
import maps.LatLng2
import maps.MapProjection
import maptile.TileMath

object TileRectCalculator {
    fun computeRect(mapProjection: MapProjection, tileParams: TileCoord): RectF {
        val latLngBounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val northWest = mapProjection.toScreenLocation(LatLng2(latLngBounds.north, latLngBounds.west))
        val southEast = mapProjection.toScreenLocation(LatLng2(latLngBounds.south, latLngBounds.east))
        val d = Sizes.quarterSize.toFloat()
        return RectF(northWest.x + d, northWest.y + d, southEast.x - d, southEast.y - d)
    }
}
