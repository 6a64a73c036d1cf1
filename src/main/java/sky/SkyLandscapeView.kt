package sky

import settings.AppSettings
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Fits the sun layer to the landscape's width and to its height or horizon level.
 */
public class SkyLandscapeView(landscape: Landscape) : LandscapeView(landscape) {
    private fun adjustCamera() {
        var landscapeW = landscape.getWidth()
        var landscapeH = landscape.getHeight()
        // A width or height of -1 means the size is not known yet, so the sun is left as it is.
        if(landscapeW != -1 && landscapeH != -1) {
            var info = this.getLandscapeInfo()
            var manifest = info.manifest
            val horizonLevel = manifest.defaultView.horizonLevel
            // A set horizon level replaces the full height, so the sun stops at the horizon.
            if(horizonLevel != -1) {
                landscapeH = horizonLevel
            }
            // The sky fills the landscape's width, down to the horizon; below it, the sky's last
            // colour fills the rest of the height.
            val skyModel = sky.getSky().skyModel
            skyModel.setSize(landscapeW.toFloat(), landscapeH.toFloat(), landscape.getHeight().toFloat())
        }
    }

    /**
     * Density is set on every layout, even when the size is unknown and the camera step is
     * skipped.
     */
    override fun doLayout() {
        // Hack to make sky be 20% bigger
        // 160 dpi is the baseline density, so a 320 dpi screen gives 2 × 1.2 = 2.4.
        sky.getSky().skyModel.setDensityScale(AppSettings.getDpi() / 160 * 1.2F)

        var landscapeW = landscape.getWidth()
        var landscapeH = landscape.getHeight()
        if(landscapeW == -1 || landscapeH == -1) {
            return
        }
        if (!landscape.isVisible) return
        adjustCamera()
    }

    override fun onSizeChanged() {
        adjustCamera()
    }

    /**
     * The same scale of 1 is returned for any width, height and scale passed in.
     */
    override fun getLayoutScale(width: Float, height: Float, scale: Float): Float {
        return 1f
    }
}
