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
import androidx.core.view.WindowInsetsCompat

/**
 * The photo editor's preview: the photo fitted into the view (inside the window's insets) and, on
 * the horizon screen, the horizon line with a thumb the user drags. The horizon level is in the
 * photo bitmap's pixels.
 */
class PreviewPhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface HorizonLevelListener {
        fun onHorizonLevelChanged(levelRatio: Float, dragDone: Boolean)
    }

    var photo: Bitmap? = null
        private set

    /** Maps the photo's pixels to the view's. */
    val photoToView = Matrix()

    /** Where the photo stands in the view. */
    val photoRect = RectF()

    /** The horizon thumb's diameter, in view pixels. */
    val thumbSize = 28 * resources.displayMetrics.density

    /** The horizon line's height in the view. */
    var thumbVerticalPosition = 0f
        private set

    private var horizonLevel = 0f
    private var horizonLevelChanged = false
    private var horizonListener: HorizonLevelListener? = null
    private var previewChanged: (() -> Unit)? = null
    private var maxHorizonThreshold = 0
    private var inCropMode = false
    private var dragging = false
    private var insetTop = 0
    private var insetBottom = 0
    private val photoPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setPhoto(bitmap: Bitmap?) {
        photo = bitmap
        updateMatrix()
    }

    fun setInsets(insets: WindowInsetsCompat) {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        insetTop = bars.top
        insetBottom = bars.bottom
        updateMatrix()
    }

    fun setPreviewChanged(callback: (() -> Unit)?) {
        previewChanged = callback
    }

    fun setHorizonLevelListener(listener: HorizonLevelListener?) {
        horizonListener = listener
        invalidate()
    }

    fun setHorizonLevel(level: Float) {
        horizonLevel = level
        updateThumb()
    }

    fun getHorizonLevel(): Float = horizonLevel

    fun setHorizonLevelChanged(value: Boolean) {
        horizonLevelChanged = value
    }

    /** True once the user has moved the horizon, or it was set for the first time. */
    fun hasChanges(): Boolean = horizonLevelChanged

    /** The horizon line stays at least this low in the view. */
    fun setMaxHorizonThreshold(value: Int) {
        maxHorizonThreshold = value
    }

    /** In crop mode the crop frame shows the photo, so this view draws none. */
    fun setInCropMode(value: Boolean) {
        inCropMode = value
        invalidate()
    }

    fun release() {
        photo = null
        horizonListener = null
        previewChanged = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private fun updateMatrix() {
        val bitmap = photo
        photoToView.reset()
        if (bitmap != null && width > 0 && height > insetTop + insetBottom) {
            val source = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val target = RectF(0f, insetTop.toFloat(), width.toFloat(), (height - insetBottom).toFloat())
            photoToView.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)
            photoRect.set(source)
            photoToView.mapRect(photoRect)
        } else {
            photoRect.setEmpty()
        }
        updateThumb()
        previewChanged?.invoke()
    }

    private fun updateThumb() {
        val point = floatArrayOf(0f, horizonLevel)
        photoToView.mapPoints(point)
        thumbVerticalPosition = point[1]
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = photo ?: return
        if (inCropMode) return
        canvas.drawBitmap(bitmap, photoToView, photoPaint)
        if (horizonListener == null) return
        val y = thumbVerticalPosition
        canvas.drawLine(photoRect.left, y, photoRect.right, y, linePaint)
        canvas.drawCircle(photoRect.right - thumbSize, y, thumbSize / 2, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = horizonListener ?: return false
        val bitmap = photo ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = Math.abs(event.y - thumbVerticalPosition) <= thumbSize
                return dragging
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (!dragging) return false
                moveHorizonTo(event.y)
                val done = event.actionMasked == MotionEvent.ACTION_UP
                if (done) dragging = false
                listener.onHorizonLevelChanged(horizonLevel / bitmap.height, done)
                return true
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return false
    }

    /**
     * Puts the horizon at the view's height [y], kept on the photo and no higher than the
     * threshold.
     */
    private fun moveHorizonTo(y: Float) {
        val top = maxOf(photoRect.top, maxHorizonThreshold.toFloat())
        val viewY = y.coerceIn(minOf(top, photoRect.bottom), photoRect.bottom)
        val inverse = Matrix()
        photoToView.invert(inverse)
        val point = floatArrayOf(0f, viewY)
        inverse.mapPoints(point)
        horizonLevelChanged = true
        setHorizonLevel(point[1])
    }
}
