/*
 * Mutable holder of one landscape's list index, info, URI and enabled, default, locked and
 * downloaded flags, exposed as Java fields.
 */
package app.landscape.share

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeState {
    @JvmField
    var index: Int = 0
    @JvmField
    var info: LandscapeInfo? = null
    @JvmField
    var uri: Uri? = null
    @JvmField
    var isEnabled = false
    @JvmField
    var isDefault = false
    @JvmField
    var isLocked = false
    @JvmField
    var isDownloaded = false

    companion object
}
