/*
 * Clears the transform of one orientation of a landscape, then invalidates and reapplies that
 * landscape and the whole collection.
 */
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

internal class OrientationResetTask(private val info: LandscapeInfo, private val index: Int) : () -> Unit {
    override fun invoke() {
        info.getOrientationInfo(index).transform = null
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }
}
