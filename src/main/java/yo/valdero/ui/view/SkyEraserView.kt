package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The sky editor's photo, fitted into the view, with its sky mask laid over it half seen. A finger
 * paints the mask: sky where it erases the photo's sky, nothing where it restores the photo. The
 * mask has the photo's size; its opaque pixels are sky.
 */
class SkyEraserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** True while a finger restores the photo, false while it erases the sky. */
    var restoring = false

    /** Called once a finger has changed the mask. */
    var onMaskChanged: (() -> Unit)? = null

    private var photo: Bitmap? = null
    private var mask: Bitmap? = null
    private val photoToView = Matrix()
    private val viewToPhoto = Matrix()
    private val photoPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 128 }
    private val last = FloatArray(2)
    private val point = FloatArray(2)

    /** Shows [photo] and lets a finger paint its [mask], a mutable bitmap of the photo's size. */
    fun setImages(photo: Bitmap, mask: Bitmap) {
        this.photo = photo
        this.mask = mask
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val bitmap = photo ?: return
        val source = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        photoToView.setRectToRect(source, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        photoToView.invert(viewToPhoto)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawBitmap(photo ?: return, photoToView, photoPaint)
        mask?.let { canvas.drawBitmap(it, photoToView, maskPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val mask = mask ?: return false
        point[0] = event.x
        point[1] = event.y
        viewToPhoto.mapPoints(point)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> point.copyInto(last)
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> Unit
            else -> return false
        }
        // the brush is as wide as a finger on the screen, whatever the photo's scale
        paintStroke(mask, viewToPhoto.mapRadius(BRUSH_WIDTH_DP * resources.displayMetrics.density) / 2)
        point.copyInto(last)
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) onMaskChanged?.invoke()
        return true
    }

    /**
     * Paints the mask's pixels within [radius] of the stroke from the last point to this one: sky,
     * or nothing where the photo is restored. The mask keeps hard edges, as the sky inference's has.
     */
    private fun paintStroke(mask: Bitmap, radius: Float) {
        val left = maxOf(0, (minOf(last[0], point[0]) - radius).toInt())
        val top = maxOf(0, (minOf(last[1], point[1]) - radius).toInt())
        val right = minOf(mask.width - 1, (maxOf(last[0], point[0]) + radius).toInt())
        val bottom = minOf(mask.height - 1, (maxOf(last[1], point[1]) + radius).toInt())
        if (left > right || top > bottom) return
        val w = right - left + 1
        val h = bottom - top + 1
        val pixels = IntArray(w * h)
        mask.getPixels(pixels, 0, w, left, top, w, h)
        val color = if (restoring) Color.TRANSPARENT else SKY_COLOR
        val dx = point[0] - last[0]
        val dy = point[1] - last[1]
        val length = dx * dx + dy * dy
        for (y in 0 until h) for (x in 0 until w) {
            val px = left + x + 0.5f - last[0]
            val py = top + y + 0.5f - last[1]
            // the pixel's centre against the stroke's nearest point
            val t = if (length == 0f) 0f else ((px * dx + py * dy) / length).coerceIn(0f, 1f)
            val ex = px - t * dx
            val ey = py - t * dy
            if (ex * ex + ey * ey <= radius * radius) pixels[y * w + x] = color
        }
        mask.setPixels(pixels, 0, w, left, top, w, h)
    }

    companion object {
        private const val BRUSH_WIDTH_DP = 24f

        /** The colour of the sky in a mask, as the sky inference's mask is tinted. */
        private const val SKY_COLOR = -2359296
    }
}
