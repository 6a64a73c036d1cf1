package app.display

import app.core.AppHolder
import rs.lib.mp.pixi.DensityBuckets
import kotlin.math.abs

/**
 * The screen's density bucket: the index into DensityBuckets' scales nearest to the display
 * density.
 */
object DpiInfo {
    @JvmStatic
    val instance: DpiInfo
        get() = this

    val densityBucket: Int by lazy {
        val density = AppHolder.context.resources.displayMetrics.density
        val scales = DensityBuckets.INSTANCE.scales
        scales.indices.minByOrNull { abs(scales[it] - density) } ?: 1
    }
}
