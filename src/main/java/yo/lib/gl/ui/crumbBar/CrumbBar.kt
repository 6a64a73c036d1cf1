/*
 * Lays out a row of crumb bitmaps, one for each of `count` slots, with a separate bitmap marking
 * `selectedIndex`. Changing either property or either texture calls invalidate, and doLayout then
 * trims or grows the pool of plain crumbs and positions every crumb around the control's
 * horizontal center. Layout does nothing until the plain texture is set, and the selected texture
 * must be set before any layout with count above 1.
 */
package yo.lib.gl.ui.crumbBar

import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.floor

/**
 * Pagination control
 */
class CrumbBar : UiControl() {
    private var crumbSubTexture: TextureRegion? = null
    private lateinit var selectedCrumb: Bitmap2
    private val crumbs = ArrayList<Bitmap2>()
    var count: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var selectedIndex: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    override fun doLayout() {
        val uiManager = requireStage().uiManager
        val scale = uiManager.scale

        if (crumbSubTexture == null) return

        val crumbSubTexture = crumbSubTexture!!

        // remove excess
        var n = crumbs.size
        // Only count-1 plain crumbs are kept because the selected crumb fills the remaining slot;
        // maxOf keeps the target at 0 when count is 0.
        while (maxOf(count-1, 0) < n) {
            val bitmap = crumbs.removeAt(n-1)
            n--
            removeChild(bitmap)
        }

        // With one page or none, no crumbs are shown.
        if (count <= 1) {
            if (::selectedCrumb.isInitialized && selectedCrumb.parent != null) {
                removeChild(selectedCrumb)
            }
            return
        }

        // add missing
        if (count-1 > n) {
            var i = n
            while (i < count-1) {
                val bitmap = Bitmap2(crumbSubTexture)
                crumbs.add(bitmap)
                addChild(bitmap)
                i++
            }

        }

        // An out-of-range selection leaves the previous positions as they were.
        if (selectedIndex >= count) return

        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }

        val dx =  16 * scale
        val y =  4 * scale

        var j = 0
        for (i in 0 until count) {
            val crumb: Bitmap2
            // The selected slot takes selectedCrumb, while j advances only over plain crumbs, so
            // they fill the other slots in order.
            if (selectedIndex == i) {
                crumb = selectedCrumb!!
            }
            else {
                crumb = crumbs[j]
                j++
            }
            // For count 4 and dx 16, slot 0 lands at (0-2+0.5)*16 = -24 from center and slot 3 at
            // +24.
            val x = (i - count/2 + 0.5) * dx + width/2
            crumb.x = floor(x - crumb.width/2).toFloat()
            crumb.y = floor(y - crumb.height/2)
        }
        // Height follows the selected crumb and width is kept.
        val height = y + selectedCrumb!!.height + 2
        this.setSizeInternal(width, height, false)
    }

    fun setCrumbTexture(crumbSubTexture: TextureRegion?) {
        this.crumbSubTexture = crumbSubTexture
        invalidate()
    }

    fun setSelectedCrumbTexture(subTexture: TextureRegion) {
        selectedCrumb = Bitmap2(subTexture)
        invalidate()
    }
}
