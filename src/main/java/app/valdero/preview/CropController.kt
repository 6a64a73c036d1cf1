package app.valdero.preview

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import crop.CropOverlay
import hg.PhotoData
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Size
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.valdero.core.editor.EditorLayout

/**
 * The crop screen of the photo editor: shows the part of the photo that the crop keeps in a
 * [CropOverlay] frame inside the crop container, the part of the frame's shape (at first the
 * landscape's crop for the screen's orientation, else the photo's middle); a drag moves the photo
 * in the frame. [commit] keeps the part as the landscape's crop for the screen's orientation (1
 * portrait, 2 landscape).
 */
class CropController(private val fragment: PreviewFragment) {
    private var animated = true
    private var container: ViewGroup? = null
    private var cropView: ImageView? = null
    private var overlay: CropOverlay? = null
    private var photoData: PhotoData? = null
    private var bitmap: Bitmap? = null
    private var bottomSpaceVisible = false
    private var frameVisible = false
    private var changed = false
    /** The part of the photo that shows in the frame, in the photo bitmap's pixels. */
    private val part = RectF()
    private var lastX = 0f
    private var lastY = 0f

    fun setAnimated(value: Boolean) {
        animated = value
    }

    fun attach(container: ViewGroup) {
        this.container = container
        val view = ImageView(container.context)
        view.scaleType = ImageView.ScaleType.MATRIX
        view.setOnTouchListener { _, e -> onTouch(e) }
        container.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        cropView = view
    }

    fun init(photoData: PhotoData, bitmap: Bitmap?) {
        this.photoData = photoData
        this.bitmap = bitmap
        val container = container ?: return
        if (container.width > 0) {
            showOverlay()
        } else {
            ViewUtils.runOnLayout(container) { showOverlay() }
        }
    }

    fun setBottomSpaceVisible(value: Boolean) {
        bottomSpaceVisible = value
    }

    fun setFrameVisible(value: Boolean) {
        frameVisible = value
        cropView?.let { ViewUtils.setVisible(it, value) }
    }

    fun getMenuResId(): Int = R.menu.sky_eraser_accept

    fun isChanged(): Boolean = changed

    /** Keeps the shown part as the crop for the screen's orientation. */
    fun commit() {
        val data = photoData ?: return
        val info = data.landscapeInfo ?: return
        if (part.isEmpty) return
        val scale = maxOf(1, data.sampleSize).toFloat()
        val crop = RectF(part.left * scale, part.top * scale, part.right * scale, part.bottom * scale)
        if (applyCrop(info, fragment.resources.configuration.orientation, crop)) {
            changed = true
            fragment.model.isDirty = true
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val container = container ?: return
        // the frame takes the new orientation's shape
        part.setEmpty()
        ViewUtils.runOnLayout(container) { showOverlay() }
    }

    fun release() {
        overlay?.recycle()
        overlay = null
        cropView?.setImageDrawable(null)
    }

    fun destroy() {
        release()
        cropView?.let { container?.removeView(it) }
        cropView = null
        container = null
    }

    private fun showOverlay() {
        val container = container ?: return
        val source = bitmap ?: photoData?.photo ?: return
        val view = cropView ?: return
        if (container.width == 0 || container.height == 0) return
        val resources = container.resources
        val frameWidth = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val bottomHeight = if (bottomSpaceVisible) {
            resources.getDimensionPixelSize(R.dimen.blue_button_heght) + 2 * frameWidth
        } else frameWidth
        val layout = EditorLayout(frameWidth, bottomHeight, Point(container.width.toFloat(), container.height.toFloat()))
        val bounds = Rect(0, 0, container.width, container.height)
        if (part.isEmpty) fitPart(source, container.width - 2f * frameWidth, container.height - frameWidth - bottomHeight.toFloat())
        // the overlay recycles its bitmap, so it gets its own copy of the part
        val copy = Bitmap.createBitmap(part.width().toInt(), part.height().toInt(), Bitmap.Config.ARGB_8888)
        Canvas(copy).drawBitmap(source, -part.left, -part.top, null)
        overlay?.recycle()
        val overlay = CropOverlay(container.context, layout, resources.configuration.orientation, copy, bounds)
        this.overlay = overlay
        view.setImageDrawable(overlay)
        ViewUtils.setVisible(view, frameVisible)
        if (animated) {
            view.alpha = 0f
            view.animate().alpha(1f).start()
        }
    }

    /**
     * The part of the frame's shape ([width] x [height]) that fills the frame, about the
     * landscape's crop for the screen's orientation, else about the photo's middle.
     */
    private fun fitPart(photo: Bitmap, width: Float, height: Float) {
        val data = photoData ?: return
        val scale = maxOf(width / photo.width, height / photo.height)
        val w = minOf(photo.width.toFloat(), width / scale)
        val h = minOf(photo.height.toFloat(), height / scale)
        val pivot = data.landscapeInfo?.manifest?.getOrientationInfo(slotOf(fragment.resources.configuration.orientation))?.pivot
        val sampleSize = maxOf(1, data.sampleSize)
        val x = pivot?.let { it.x / sampleSize } ?: (photo.width / 2f)
        val y = pivot?.let { it.y / sampleSize } ?: (photo.height / 2f)
        part.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2)
        movePart(0f, 0f, photo)
    }

    /** Moves the part by ([dx], [dy]) photo pixels, as far as it stays on the photo. */
    private fun movePart(dx: Float, dy: Float, photo: Bitmap) {
        part.offset(dx.coerceAtMost(photo.width - part.right).coerceAtLeast(-part.left), dy.coerceAtMost(photo.height - part.bottom).coerceAtLeast(-part.top))
    }

    /** A finger's drag moves the photo in the frame: the part that shows moves the other way. */
    private fun onTouch(e: MotionEvent): Boolean {
        val overlay = overlay ?: return false
        val source = bitmap ?: photoData?.photo ?: return false
        if (e.actionMasked == MotionEvent.ACTION_MOVE) {
            val scale = overlay.cropRect.width() / part.width()
            movePart((lastX - e.x) / scale, (lastY - e.y) / scale, source)
            val wasAnimated = animated
            animated = false
            showOverlay()
            animated = wasAnimated
        }
        lastX = e.x
        lastY = e.y
        return true
    }

    companion object {
        private fun slotOf(orientation: Int) = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1

        /**
         * Keeps [part] (full-photo pixels) as the landscape's crop for [orientation]: its middle
         * is the pivot, its size the size; true when the crop changed.
         */
        @JvmStatic
        fun applyCrop(info: LandscapeInfo, orientation: Int, part: RectF): Boolean {
            val slot = slotOf(orientation)
            val crop = LandscapeManifest.OrientationInfo()
            crop.pivot = Point2(Math.round(part.centerX()).toFloat(), Math.round(part.centerY()).toFloat())
            crop.undisclosedSize = Size(Math.round(part.width()).toFloat(), Math.round(part.height()).toFloat())
            if (info.manifest.getOrientationInfo(slot) == crop) return false
            val manifest = info.manifest.copy()
            manifest.setOrientationInfo(slot, crop)
            info.manifest = manifest
            return true
        }
    }
}
