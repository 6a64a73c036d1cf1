/*
 * Draws a two-tone checkerboard into its bounds and, through createIconPng, renders that pattern,
 * optionally with a tinted refresh icon on top, into a square bitmap encoded as PNG bytes. draw
 * covers the whole canvas with the first paint, then lays squares of the second paint over it
 * column by column.
 */
package drawables

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.size.Sizes
import java.io.ByteArrayOutputStream
import yo.app.R

class CheckerboardDrawable(private val cellSize: Int) : Drawable() {
  private var colorA = 0x70000000
  private var colorB = 0x30000000
  private val paintA: Paint = Paint()
  private val paintB: Paint = Paint()

  init {
    paintA.color = colorA
    paintB.color = colorB
  }

  /**
   * Alpha and color filters are ignored; the pattern always uses the two fixed paints.
   */
  override fun setAlpha(alpha: Int) {}
  override fun setColorFilter(colorFilter: ColorFilter?) {}
  override fun getOpacity(): Int {
    return PixelFormat.OPAQUE
  }

  override fun draw(canvas: Canvas) {
    canvas.drawPaint(paintA)
    val bounds = bounds
    // Within one column the rows step two cells. With cellSize 32, the first column gets squares
    // at y 0 and 64, and the next column, shifted by one cell, gets them at y 32 and 96.
    val cellSize2 = cellSize shl 1
    var startX = true
    var y: Int
    var x = bounds.left
    while (x < bounds.right) {
      // every other column is shifted down by one cell
      val offset = if (startX) 0 else cellSize
      y = bounds.top
      while (y < bounds.bottom) {
        canvas.drawRect(
          x.toFloat(),
          (y + offset).toFloat(),
          (x + cellSize).toFloat(),
          (y + offset + cellSize).toFloat(),
          paintB
        )
        y += cellSize2
      }
      startX = !startX
      x += cellSize
    }
  }

  companion object {
    fun createIconPng(activity: Activity, refresh: Boolean): ByteArray {
      val drawable = CheckerboardDrawable(32)
      val wh: Int = Sizes.size
      val bmp = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bmp)
      // Bounds must be set before draw, because draw reads them to size the grid.
      drawable.setBounds(0, 0, canvas.width, canvas.height)
      drawable.draw(canvas)
      if (refresh) {
        val refreshIcon: Drawable = checkNotNull(VectorDrawableCompat.create(activity.resources, R.drawable.ic_autorenew_v, activity.theme))
        DrawableCompat.setTint(refreshIcon, 0x70ffffff)
        val m: Int = Sizes.quarterSize
        // The icon is inset by quarterSize on every side, so it stays centered over the pattern.
        refreshIcon.setBounds(m, m, canvas.width - m, canvas.height - m)
        refreshIcon.draw(canvas)
      }
      val out = ByteArrayOutputStream()
      // PNG is lossless, so the quality value 70 has no effect on the output.
      bmp.compress(Bitmap.CompressFormat.PNG, 70, out)
      return out.toByteArray()
    }
  }
}
