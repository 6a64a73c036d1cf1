package free

import yo.lib.mp.model.YoModel

/**
 * The free edition's offers: active once the host starts it; a discount sale is available while
 * the remote config has one pending.
 */
class FreeModel {
    var isActive = false
        private set

    fun start() {
        isActive = true
    }

    fun isSaleAvailable(): Boolean = isActive && YoModel.remoteConfig.isDiscountSalePending
}
