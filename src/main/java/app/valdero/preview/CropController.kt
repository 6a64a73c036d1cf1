package app.valdero.preview

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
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
 * The crop screen of the photo editor: shows the photo in a [CropOverlay] frame inside the crop
 * container, and on [commit] keeps the shown crop (the whole photo) as the landscape's crop for
 * the screen's orientation (1 portrait, 2 landscape), where the landscape has none yet.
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

    fun setAnimated(value: Boolean) {
        animated = value
    }

    fun attach(container: ViewGroup) {
        this.container = container
        val view = ImageView(container.context)
        view.scaleType = ImageView.ScaleType.MATRIX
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

    /**
     * Keeps the shown crop for the screen's orientation; a landscape that has one already keeps
     * it.
     */
    fun commit() {
        val data = photoData ?: return
        val info = data.landscapeInfo ?: return
        val photo = data.photo ?: return
        val scale = maxOf(1, data.sampleSize)
        if (applyCrop(info, fragment.resources.configuration.orientation, photo.width * scale, photo.height * scale)) {
            changed = true
            fragment.model.isDirty = true
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val container = container ?: return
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
        // the overlay recycles its bitmap, so it gets its own copy
        val copy = source.copy(Bitmap.Config.ARGB_8888, false)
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

    companion object {
        /**
         * Keeps the whole photo ([width] x [height], full-photo pixels) as the landscape's crop
         * for [orientation] where it has none; true when it was set.
         */
        @JvmStatic
        fun applyCrop(info: LandscapeInfo, orientation: Int, width: Int, height: Int): Boolean {
            val slot = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
            if (info.manifest.getOrientationInfo(slot) != null) return false
            val manifest = info.manifest.copy()
            val crop = LandscapeManifest.OrientationInfo()
            crop.pivot = Point2(width / 2f, height / 2f)
            crop.undisclosedSize = Size(width.toFloat(), height.toFloat())
            manifest.setOrientationInfo(slot, crop)
            info.manifest = manifest
            return true
        }
    }
}
