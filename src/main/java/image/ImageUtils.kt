package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt
import tile.Tile2

/**
 * Image work on radar tiles (PNG bytes, 256 pixels a side): cutting a part of a tile up to a
 * whole tile, merging the tiles of a square up into one tile, and fading a tile.
 */
object ImageUtils {
    private const val TILE_SIZE = 256

    /**
     * The square of side croppedSize at column subTileX, row subTileY of the tile, enlarged to a
     * whole tile.
     */
    fun cropTile(data: ByteArray, subTileX: Int, subTileY: Int, croppedSize: Int): ByteArray {
        val source = decode(data)
        val left = subTileX * croppedSize
        val top = subTileY * croppedSize
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(
            source,
            Rect(left, top, left + croppedSize, top + croppedSize),
            Rect(0, 0, TILE_SIZE, TILE_SIZE),
            Paint(Paint.FILTER_BITMAP_FLAG)
        )
        return encode(result)
    }

    /**
     * The tiles of a square, n by n at one zoom, drawn shrunk into the one tile that covers them
     * at a lower zoom; the tile with the smallest x and y goes top left.
     */
    fun mergeTiles(tiles: List<Tile2>): ByteArray {
        val side = sqrt(tiles.size.toDouble()).roundToInt()
        check(side * side == tiles.size) { "Not a square of tiles: ${tiles.size}" }
        val minX = tiles.minOf { it.params.x }
        val minY = tiles.minOf { it.params.y }
        val cell = TILE_SIZE / side
        val result = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (tile in tiles) {
            val left = (tile.params.x - minX) * cell
            val top = (tile.params.y - minY) * cell
            canvas.drawBitmap(decode(tile.data), null, Rect(left, top, left + cell, top + cell), paint)
        }
        return encode(result)
    }

    private fun decode(data: ByteArray): Bitmap =
        checkNotNull(BitmapFactory.decodeByteArray(data, 0, data.size)) { "Not an image" }

    private fun encode(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Fades tiles for maps that draw tile overlays without transparency of their own.
     */
    object TileMerger {
        private const val ALPHA = 153

        fun process(data: ByteArray): ByteArray {
            val source = decode(data)
            val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.alpha = ALPHA
            Canvas(result).drawBitmap(source, 0f, 0f, paint)
            return encode(result)
        }
    }
}
